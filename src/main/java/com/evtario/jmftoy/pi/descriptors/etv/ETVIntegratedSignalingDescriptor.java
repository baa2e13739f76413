/*
 * Shows an ETV integrated signaling descriptor as a tree node. The readout gives its name and the
 * raw bytes.
 */
package com.evtario.jmftoy.pi.descriptors.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.etv.ETVIntegratedSignalingDescriptorDecoder;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class ETVIntegratedSignalingDescriptor extends ProgramDescriptor {
	
	ETVIntegratedSignalingDescriptorDecoder dec;

	/**
	 * The decoder is still built here, so a DecodeException from it reaches the caller and no node
	 * is created.
	 */
	public ETVIntegratedSignalingDescriptor(TreeNode parent,ByteSequence subBuffer) throws DecodeException {
		super(parent);
		dec=new ETVIntegratedSignalingDescriptorDecoder(subBuffer);
	}

	public ByteSequence getBuffer()
	{
		return dec.buffer;
	}

	public static final String DESCRIPTION="etv_integrated_signaling_descriptor";
	public Component getReadout() {
		// only the name and a hex dump; the fields are not decoded
		return scrolledTextWithHex(DESCRIPTION,getBuffer());
	}

	/**
	 * The label is fixed and carries no decoded field.
	 */
	public String treeLabel() {
		return DESCRIPTION;
	}

}
