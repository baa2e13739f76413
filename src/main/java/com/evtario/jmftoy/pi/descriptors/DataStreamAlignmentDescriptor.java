/*
 * Shows a data stream alignment descriptor. The decoder is built at construction; the readout
 * gives the alignment type number and its interpretation, with a hex view of the bytes.
 */
package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.DataStreamAlignmentDescriptorDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class DataStreamAlignmentDescriptor extends ProgramDescriptor
{
	DataStreamAlignmentDescriptorDecoder decoder;
	
	public DataStreamAlignmentDescriptor(TreeNode parent, ByteSequence buffer) throws DecodeException
	{
		super(parent);
		this.decoder = new DataStreamAlignmentDescriptorDecoder(buffer);
	}

	public ByteSequence getBuffer()
	{
		return this.decoder.buffer;
	}

	public Component getReadout()
	{
		// Read once so the raw number and its interpretation refer to the same value.
		int at = this.decoder.getAlignmentType();
		String msg = Messages.getString("DataStreamAlignmentDescriptor.0")
				+ "\n" + "==" + "\n"
				+ Messages.getString("DataStreamAlignmentDescriptor.4")
				+ at
				+ Messages.getString("DataStreamAlignmentDescriptor.5")
				+ DataStreamAlignmentDescriptorDecoder.interpretAlignmentType(at) + "\n";
		return scrolledTextWithHex(msg, this.getBuffer());
	}

	public String treeLabel()
	{
		return "data stream alignment descriptor";
	}

}
