/*
 * Shows a caption service descriptor. A decoder is built at construction; the readout lists the
 * service count and then each decoded service's own report inside braces, with a hex view of the
 * bytes.
 */
package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.CaptionServiceDescriptorDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class CaptionServiceDescriptor extends ProgramDescriptor
{
CaptionServiceDescriptorDecoder dec;
	
	public CaptionServiceDescriptor(TreeNode parent, ByteSequence subBuffer) throws DecodeException
	{
		super(parent);
		this.dec = new CaptionServiceDescriptorDecoder(subBuffer);
	}

	public ByteSequence getBuffer()
	{
		return this.dec.buffer;
	}

	public Component getReadout()
	{
		return scrolledTextWithHex(
				"caption service descriptor\n===\n"
				+ this.report(this.dec, "number of services")
				+ "services {\n" + this.servicesReport() + "}\n",
				this.getBuffer()
				);
	}

	/**
	 * Joins each service's report in order. If getServices throws, everything gathered so far is
	 * dropped and only the exception message is shown between the braces.
	 */
	private String servicesReport()
	{
		StringBuffer rval = new StringBuffer();
		try
		{
			for (CaptionServiceDescriptorDecoder.Service service : this.dec.getServices())
			{
				rval.append(service.report());
			}
			return rval.toString();
		}
		catch (DecodeException e)
		{
			return e.getMessage();
		}
	}

	public String treeLabel()
	{
		return "caption service descriptor";
	}

}
