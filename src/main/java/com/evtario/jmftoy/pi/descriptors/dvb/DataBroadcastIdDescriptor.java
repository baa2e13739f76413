/*
 * Shows one data broadcast id descriptor as a tree node. The constructor passes the raw bytes to a
 * decoder, which may reject them with DecodeException so that no node is made. The readout text
 * and the tree label are both read back from that decoder.
 */
package com.evtario.jmftoy.pi.descriptors.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.dvb.DataBroadcastIdDescriptorDecoder;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class DataBroadcastIdDescriptor extends ProgramDescriptor {

	DataBroadcastIdDescriptorDecoder dec;
	
	public DataBroadcastIdDescriptor(TreeNode parent,ByteSequence buffer) throws DecodeException
	{
		super(parent);
		dec=new DataBroadcastIdDescriptorDecoder(buffer);
	}

	public ByteSequence getBuffer()
	{
		return dec.buffer;
	}
	
/*  	data_broadcast_id_descriptor(){ 
  		descriptor_tag 8 uimsbf 
  		descriptor_length 8 uimsbf 
 		data_broadcast_id 16 uimsbf 
 		For (i=0;i<N;i++){ 
	  		id_selector_byte 8 bslbf 
  		} 
  	}
*/  	
	public Component getReadout() {
		return scrolledTextWithHex(
				"data broadcast id descriptor\n===\n"
				+basicReport(dec)
				+report(dec,"data broadcast id")
		,getBuffer());
	}

	public String treeLabel() {
		// The decoded id follows a slash in the label, so it is visible without opening the
		// readout.
		return "data_broadcast_id_descriptor /"+dec.getDataBroadcastId();
	}
}
