/*
 * Shows an ETV application information descriptor as a tree node. The constructor builds a decoder
 * from the bytes. The readout prints its fields, turning the application type and control code
 * into names through two static lookups, and dumps the private data in hex.
 */
package com.evtario.jmftoy.pi.descriptors.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.etv.ETVApplicationInformationDescriptorDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class ETVApplicationInformationDescriptor
	extends ProgramDescriptor
{
	/**
	 * Public and final, so other code can read the decoded fields directly once the node exists.
	 */
	public final ETVApplicationInformationDescriptorDecoder dec;
	
	public ETVApplicationInformationDescriptor(TreeNode parent,ByteSequence buffer) throws DecodeException
	{
		super(parent);
		dec=new ETVApplicationInformationDescriptorDecoder(buffer);
	}

	public ByteSequence getBuffer()
	{
		return dec.buffer;
	}

	private static final String DESCRIPTION="etv application information descriptor";
	public Component getReadout()
	{
		StringBuffer buf=new StringBuffer();
		// Each getter is called twice, once for the number and once for its meaning, so both
		// appear even when the meaning is "*unknown*" or "reserved".
		buf.append(DESCRIPTION+"\n===\n"
				+basicReport(dec)
				+report(dec,"content id")
				+"application type : "+dec.getApplicationType()+" (means "+interpretApplicationType(dec.getApplicationType())+")\n"
				+"application control code : "+dec.getApplicationControlCode()+" (means "+interpretApplicationControlCode(dec.getApplicationControlCode())+")\n"
				+report(dec,"application identifier")
				+"private data : "+HexDump.hexDump(dec.getPrivateData())
				);
		return scrolledTextWithHex(buf,getBuffer());
	}

	public String treeLabel() {
		return DESCRIPTION;
	}

	/**
	 * Only 0x8 has a name. Every other value yields "*unknown*".
	 */
	public static String interpretApplicationType(int applicationType) {
		if(applicationType==0x8)
			return "ETV-BIF";
		return "*unknown*";
	}

	public static String interpretApplicationControlCode(int applicationControlCode) {
		// 1 to 3 are named actions. 0 and every value outside 0 to 3 read "reserved".
		switch(applicationControlCode) {
			case 0x00 : return "reserved";
			case 0x01 : return "AUTOSTART";
			case 0x02 : return "PRESENT";
			case 0x03 : return "DESTROY";
			default : return "reserved";
		}
	}
}
