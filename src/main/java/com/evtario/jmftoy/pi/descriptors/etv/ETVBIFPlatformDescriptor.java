/*
 * Shows an ETV BIF platform descriptor as a tree node. A decoder is built from the bytes in the
 * constructor. The readout prints the title and one decoded length field over a hex view of the
 * buffer, without the common tag and length lines.
 */
package com.evtario.jmftoy.pi.descriptors.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.etv.ETVBIFPlatformDescriptorDecoder;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;

import javax.swing.tree.TreeNode;

/*
 * 

etv_bif_platform_descriptor() { 
    descriptor_tag 8 uimsbf tbd 
    descriptor_length 8 uimsbf 
    initial_resource_length() { 
         initial_resource_length_preamble 8 uimsbf 
         marker_bit 1 uimsbf 
         initial_resource_length_major 16 uimsbf 
         marker_bit 1 uimsbf 
         initial_resource_length_minor 15 uimsbf 
         marker_bit 1 uimsbf 
    } 
} 

 */
public class ETVBIFPlatformDescriptor extends ProgramDescriptor {

	/**
	 * Set once in the constructor. The buffer, readout and label all depend on it.
	 */
	ETVBIFPlatformDescriptorDecoder dec;
	public ETVBIFPlatformDescriptor(TreeNode parent,ByteSequence buffer) throws DecodeException
	{ 
		super(parent);
		dec=new ETVBIFPlatformDescriptorDecoder(buffer);
	}

	public ByteSequence getBuffer()
	{
		return dec.buffer;
	}
	
	private static final String DESCRIPTION="etv_bif_platform_descriptor";
	public Component getReadout() {
		StringBuffer msg=new StringBuffer();
		msg.append(DESCRIPTION+"\n===\n");
		// The only decoded field shown; tag and length appear only in the hex view.
		msg.append(report(dec,"initial resource locator length"));
		return scrolledTextWithHex(msg,getBuffer());
		
	}

	public String treeLabel() {
		return DESCRIPTION;
	}
}
