package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.CopyrightDescriptorDecoder;
import com.evtario.jmftoy.pi.HexDump;

import java.awt.Component;
import java.io.IOException;

import javax.swing.tree.TreeNode;

public class CopyrightDescriptor extends ProgramDescriptor
{
	CopyrightDescriptorDecoder decoder;
	
	public CopyrightDescriptor(TreeNode parent, ByteSequence buffer) throws DecodeException
	{
		super(parent);
		this.decoder = new CopyrightDescriptorDecoder(buffer);
	}

	public ByteSequence getBuffer()
	{
		return this.decoder.buffer;
	}

	public Component getReadout()
	{
		// The readout opens a "[ " bracket here; the text appended later follows it in the same
		// buffer.
		StringBuffer msg = new StringBuffer(Messages
				.getString("CopyrightDescriptor.0")
				+ "\n" + "==" + "\n"
				+ this.report(this.decoder, "Copyright identifier")
				+ Messages.getString("CopyrightDescriptor.5") + "\n" + "[ "); //$NON-NLS-2$
		// Reading the additional info can throw IOException. The error text is then appended in
		// braces so a readout with the hex view is still returned.
		try
		{
			byte[] aci = this.decoder.getAdditionalCopyrightInfo();
			
			msg.append(HexDump.hexDump(aci)
					+ Messages.getString("CopyrightDescriptor.8")//$NON-NLS-2$
					+ "\n" + "\"" + CommonDecoder.string(aci) + "\"");
		}
		catch (IOException e)
		{
			msg.append("{"+e.getLocalizedMessage()+"}");
		}
		return scrolledTextWithHex(msg, this.decoder.buffer);
	}

	public String treeLabel()
	{
		return "copyright descriptor";
	}

}
