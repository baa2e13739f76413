/*
 * Wraps one ADTS frame as a leaf node of the packet tree. The constructor hands the bytes to
 * ADTSFrameDecoder, and the node's length, label and readout are all read back from that decoder.
 * reportFixed renders the header fields that stay the same from frame to frame. getReadout adds
 * the per-frame fields, a truncation marker and a hex dump split at PARTITIONS.
 */
package com.evtario.jmftoy.pi.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.audio.ADTSFrameDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class ADTSFrame extends LeafPacketInterpreter implements PacketInterpreter.Numbered {
	public static final String DESCRIPTION="ADTS frame";

	ADTSFrameDecoder dec;
	long index;
	
	
	/**
	 * A DecodeException from the decoder leaves this constructor, and ADTSIterator turns it into a
	 * "bad audio header" bogus packet.
	 */
	public ADTSFrame(TreeNode parent, ByteSequence buffer, long index) throws DecodeException {
		super(parent);
		dec=new ADTSFrameDecoder(buffer);
		this.index=index;
	}

	public long getIndex() {
		return index;
	}

	@Override
	public long getLength() {
		// ADTSIterator adds this length to its cursor to reach the next frame.
		return dec.getLength();
	}

	public Component getReadout()
	{
		StringBuffer msg=new StringBuffer();
		msg.append("ADTS frame\n===\n");
		msg.append(reportFixed()+
				report(dec, "copyright identification bit") +
				report(dec, "copyright identification start") +

				report(dec, "frame length") +
				report(dec, "adts buffer fullness") +
				
				report(dec, "number of raw data blocks in frame")
				);
		// The marker is appended after all fields, so a truncated frame still shows whatever the
		// decoder could read.
		if (dec.isTruncated())
			msg.append("*TRUNCATED*");
		return scrolledTextWithHex(msg, dec.buffer, PARTITIONS);
	}
	
	/**
	 * This is a bit like the toString 
	 * except we ignore variable data
	 * 
	 */
	public String reportFixed()
	{
        // Profile and sampling frequency index are formatted by hand so that each raw number is
        // followed by its meaning from the decoder's interpret helpers.
        return  
        report(dec, "ID") +
        report(dec, "layer") +
        report(dec, "protection absent")+
        "profile : "+dec.getProfile()+" (means "+ADTSFrameDecoder.interpretProfile(dec.getProfile())+")\n"+
        "sampling frequency index : "+dec.getSamplingFrequencyIndex()+" (means "+ADTSFrameDecoder.interpretSamplingFrequencyIndex(dec.getSamplingFrequencyIndex())+")\n"+
        report(dec, "private bit") +
        report(dec, "channel configuration") +
        report(dec, "original not copy") +
        report(dec, "home") +
        report(dec, "emphasis");
	}
	
	@Override
	public String treeLabel()
	{
		// The label shows the raw data block count from the header, not the frame index.
		return "ADTS frame ["+dec.getNumberOfRawDataBlocksInFrame()+"]";
	}

	/**
	 * Ascending byte offsets that scrolledTextWithHex uses to split the hex dump of dec.buffer.
	 */
	private static final long[] PARTITIONS={12, 13, 15, 16, 18, 22, 23, 26, 27, 28, 30, 31, 32, 45, 56, 58};

}
