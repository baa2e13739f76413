/*
 * Splits a byte buffer into MPEG audio frames and BogusPacket spans. nextPacket builds the packet
 * at cursor and numbers it with packetNumber, without moving cursor. manufactureForCache then
 * advances cursor by the packet's length. If the buffer is a ScanningByteSequence, it is also told
 * the new offset.
 */
package com.evtario.jmftoy.pi.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.analysis.ScanningByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.audio.AudioFrameDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

public class MPEGAudioIterator extends CachingIterator<PacketInterpreter.Numbered> {
	
	PacketInterpreter parent;
	ByteSequence buffer;
	/**
	 * Always points at the first byte not yet given to any packet.
	 */
	long cursor;	// offset of next audio frame
	long packetNumber;
	
    public MPEGAudioIterator(PacketInterpreter parent, ByteSequence buffer) {
		this.parent=parent;
		this.buffer=buffer;
		cursor=0;
		packetNumber=0;
	}

	/**
     * Fetch the next interpretable entity.
     */
    public PacketInterpreter.Numbered nextPacket() {
		// Returning null once cursor is past the last byte ends the sequence.
		if (! buffer.hasByteAt(cursor))
			return null;
		long start;
			
		start=AudioFrameDecoder.huntAudioStartCode(buffer, cursor);
		if (start>cursor)
		{
			// packetNumber++ hands out the current number and then advances it.
			return new BogusPacket("garbage", parent, new Subsequence(buffer, cursor, start-cursor), packetNumber++);
		}
		// A frame is only tried when the bytes from cursor through cursor+3 exist. Otherwise the
		// remainder becomes a short tail.
		if (! buffer.hasByteAt(cursor+3))
		{
			return new BogusPacket("short tail", parent, new ShiftedSequence(buffer, cursor), packetNumber++);
		}
		try {
			return new AudioFrame(parent, new ShiftedSequence(buffer, cursor), packetNumber++);
		} catch (DecodeException e) {
			// Searching from cursor+1 gives the bogus span a length of at least one, so the cursor
			// always moves forward.
			start=AudioFrameDecoder.huntAudioStartCode(buffer, cursor+1);	// don't hit the same code again!
			return new BogusPacket("bad audio header: "+e.getLocalizedMessage(), parent, new Subsequence(buffer, cursor, start-cursor), packetNumber++);
		}
	}

	@Override
	protected PacketInterpreter.Numbered manufactureForCache() {
		PacketInterpreter.Numbered rval=nextPacket();
		if (rval!=null)
		{
			cursor+=rval.getLength();
			// A ScanningByteSequence is given the offset of the next frame after each packet.
			if (buffer instanceof ScanningByteSequence)
				((ScanningByteSequence)buffer).advance(cursor);				
		}
		return rval;
	}
}
