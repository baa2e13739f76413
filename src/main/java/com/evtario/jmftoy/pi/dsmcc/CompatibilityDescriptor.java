/*
 * Shows one DSM-CC compatibility descriptor as a tree node. It gets an already-built decoder and
 * does no decoding itself, so construction cannot fail. Its field text from shortReport feeds both
 * its own readout and the list report of CompatibilityDescriptors.
 */
package com.evtario.jmftoy.pi.dsmcc;

import com.evtario.jmftoy.decoders.dsmcc.CompatibilityDescriptorDecoder;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class CompatibilityDescriptor
	extends ParentPacketInterpreter
{
	CompatibilityDescriptorDecoder dec;

	public CompatibilityDescriptor(TreeNode parent,CompatibilityDescriptorDecoder dec) {
		super(parent);
		this.dec=dec;
	}

	public long getLength() {
		// The length is whatever the decoder's buffer spans.
		return dec.buffer.getLength();
	}

	public Component getReadout() 
	{
		StringBuffer msg=new StringBuffer();
		msg.append(DESCRIPTION+"\n===\n");
		msg.append(shortReport());
		return scrolledTextWithHex(msg,dec.buffer);
	}

/*
 * 
dsmccCompatibilityDescriptor() {
	descriptor_type
    descriptor_length
    specifier_type
    specifier_data
    model
    version
    sub_descriptor_count
  }
 */
	public String shortReport() {
		// CompatibilityDescriptors indents this same text inside its own report, so any change
		// here appears in both readouts.
		return
		report(dec,"descriptor type")+
        report(dec,"descriptor length")+  
        report(dec,"specifier type")+   
        report(dec,"specifier data")+
        report(dec,"model")+       
        report(dec,"version")+   
        report(dec,"sub descriptor count");
	}

	private static final String DESCRIPTION="compatibility descriptor";
	public String treeLabel() {
		return DESCRIPTION;
	}

}
