/*
 * Shows one stream identifier descriptor as a tree node. The constructor hands the bytes to a
 * decoder, and a DecodeException from it reaches the caller. The readout lists the common fields
 * and the component tag beside a hex view, and the tree label also comes from the decoder.
 */
package com.evtario.jmftoy.pi.descriptors.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.dvb.StreamIdentifierDescriptorDecoder;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class StreamIdentifierDescriptor extends ProgramDescriptor {

	StreamIdentifierDescriptorDecoder dec;
	
	public StreamIdentifierDescriptor(TreeNode parent,ByteSequence buffer) throws DecodeException
	{
		super(parent);
		dec=new StreamIdentifierDescriptorDecoder(buffer);
	}

	public ByteSequence getBuffer()
	{
		return dec.buffer;
	}
	
/*
  	stream_identifier_descriptor(){ 
  		descriptor_tag 8 uimsbf 
  		descriptor_length 8 uimsbf 
 		component_tag 8 uimsbf 
  	} 
  */ 	
	public Component getReadout() {
		return scrolledTextWithHex(
				"stream identifier descriptor\n===\n"
				+basicReport(dec)
				+report(dec,"component tag")
		,getBuffer());
	}

	public String treeLabel() {
		// The component tag goes after a slash, so each node shows its tag in the tree.
		return "stream_identifier_descriptor /"+dec.getComponentTag();
	}
}
