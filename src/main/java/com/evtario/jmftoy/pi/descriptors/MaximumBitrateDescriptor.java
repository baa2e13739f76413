/*
 * Shows a maximum bitrate descriptor. A decoder is built at construction; the readout gives the
 * raw field and a scaled figure through a bundle pattern, with a hex view of the bytes.
 */
package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.MaximumBitrateDescriptorDecoder;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.tree.TreeNode;

public class MaximumBitrateDescriptor extends ProgramDescriptor
{
	MaximumBitrateDescriptorDecoder decoder;
	
	public static final String DESCRIPTION = Messages.getString("MaximumBitrateDescriptor.0");
	
	public MaximumBitrateDescriptor(TreeNode parent, ByteSequence buffer) throws DecodeException
	{
		super(parent);
		this.decoder = new MaximumBitrateDescriptorDecoder(buffer);
	}

	public ByteSequence getBuffer()
	{
		return this.decoder.buffer;
	}

	public Component getReadout()
	{
		int mbr = this.decoder.getMaximumBitrate();
		// The scaled figure is the raw value times 400, e.g. 2500 gives 1000000, and both numbers
		// are passed to the pattern.
		String msg = DESCRIPTION+"\n==\n"+MessageFormat.format(Messages.getString("MaximumBitrateDescriptor.1"), mbr, 400 * mbr)+"\n";
		return scrolledTextWithHex(msg, this.getBuffer());
	}

	public String treeLabel()
	{
		return DESCRIPTION;
	}

}
