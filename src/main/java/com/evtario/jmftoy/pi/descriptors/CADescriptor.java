/*
 * Shows a conditional-access descriptor. A decoder is built at construction, and its system ID,
 * PID and private data feed the readout, a short `describe` summary and the hex view. Heading and
 * formatting patterns come from the shared message bundle.
 */
package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.CADescriptorDecoder;
import com.evtario.jmftoy.pi.HexDump;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.tree.TreeNode;

public class CADescriptor extends ProgramDescriptor
{
	public CADescriptorDecoder decoder;
	
	/**
	 * Loaded once from the message bundle, when the class initialises.
	 */
	public static final String DESCRIPTION = Messages.getString("CADescriptor.0");
	
	public CADescriptor(TreeNode parent, ByteSequence buffer) throws DecodeException
	{
		super(parent);
		this.decoder = new CADescriptorDecoder(buffer);
	}

	public ByteSequence getBuffer()
	{
		return this.decoder.buffer;
	}

	public Component getReadout()
	{
		// The private data is hex-dumped and inserted into a bundle pattern via MessageFormat,
		// after the two reported fields.
		String msg = (DESCRIPTION + "\n==\n"
				+ this.report(this.decoder, "CA system ID") + this.report(this.decoder, "CA PID") +
				MessageFormat.format(Messages.getString("CADescriptor.6"), HexDump.hexDump(this.decoder.getPrivateDataBuffer())) + '\n');
		return scrolledTextWithHex(msg, this.getBuffer());
	}

	public String treeLabel()
	{
		return DESCRIPTION;
	}
	
	/**
	 * Compact summary for use outside the readout, e.g. "system 2; PID 100".
	 */
	public String describe()
	{
		return "system " + this.decoder.getCASystemID() + "; PID " + this.decoder.getCAPID();
	}
}
