/*
 * Parent node for one MPEG audio frame. Its only child is an AudioHeader parsed from the same
 * bytes. The constructor throws DecodeException if either decoder rejects the buffer, and
 * MPEGAudioIterator turns that into a bogus packet. summary joins the header's short report with
 * the decoder's frame length guess.
 */
package com.evtario.jmftoy.pi.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.audio.AudioFrameDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;

public class AudioFrame extends ParentPacketInterpreter implements PacketInterpreter.Numbered {

	public AudioFrame(PacketInterpreter parent, ByteSequence buffer, long index) throws DecodeException {
		super(parent);
		this.index=index;
		decoder=new AudioFrameDecoder(buffer);
		children=new ArrayList<>();
		// getBuffer reads from decoder, so decoder must be assigned before this line.
		audioHeader=new AudioHeader(this, getBuffer());
		children.add(audioHeader);
	}
	
	AudioFrameDecoder decoder;
	long index;
	
	@Override
	public long getLength() {
		// This is the whole decoder buffer length, and MPEGAudioIterator advances its cursor by
		// it.
		return getBuffer().getLength();
	}
	
	private ByteSequence getBuffer()
	{
		return decoder.getBuffer();
	}
	
	@Override
	public Component getReadout()
	{
		String msg="audio frame\n===\n"+
		summary();
		try{
			// An IOException from the transport packet lookup is swallowed, so the readout still
			// appears without the packet number line.
			Long index=MPEGTransportPacket.lookupPacketNumber(decoder.buffer);
			if (index!=null)
				msg+=("transport packet #"+index+"\n");
		} catch (IOException e) {}
		
		return scrolledTextWithHex(msg, getBuffer());
	}
	
	public String summary()
	{
		String guessedFrameSize;
		// If the frame length cannot be computed, the error message is shown between asterisks and
		// the summary is still produced.
		try {
			guessedFrameSize = ""+decoder.properFrameLength();
		} catch (DecodeException e) {
			guessedFrameSize = "*" + e.getMessage() + "*";
		}
		String rval=audioHeader.shortReport()+
		"guessed frame size : "+guessedFrameSize+"\n";
		return rval;
	}

	public AudioHeader audioHeader;

	@Override
	public String treeLabel() {
        return "Audio frame #"+index+" ["+getLength()+"]"; 
    }
	@Override
	public long getIndex() {
		return index;
	}
}
