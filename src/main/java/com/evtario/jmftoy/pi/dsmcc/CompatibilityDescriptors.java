/*
 * Shows a DSM-CC compatibility descriptor list as a tree node. The constructor walks the decoder's
 * sub-descriptors once and makes a CompatibilityDescriptor child for each. The readout prints the
 * list header fields, then each child's field text nested in braces.
 */
package com.evtario.jmftoy.pi.dsmcc;

import com.evtario.jmftoy.SubsequenceIterator;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.dsmcc.CompatibilityDescriptorDecoder;
import com.evtario.jmftoy.decoders.dsmcc.CompatibilityDescriptorsDecoder;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.tree.TreeNode;

public class CompatibilityDescriptors
	extends ParentPacketInterpreter
{
	private CompatibilityDescriptorsDecoder dec;

	public CompatibilityDescriptors(TreeNode parent,CompatibilityDescriptorsDecoder dec) {
		super(parent);
		this.dec=dec;
		// Children are built eagerly here, before any readout is asked for.
		children=new ArrayList<TreeNode>();
		SubsequenceIterator<CompatibilityDescriptorDecoder> iter=dec.getDescriptors();
		try {
			while(iter.hasNext()) {
				children.add(new CompatibilityDescriptor(this,iter.next()));
			}
		}
		catch (Exception e) {
			// Any exception ends the walk. Children already added are kept, and the iterator
			// supplies a bogus node carrying the error message as the last child.
			children.add(iter.bogusPacket(e.getLocalizedMessage(),this));
		}
	}

	public long getLength() {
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
dsmccCompatibilityDescriptors() {
	compatibility_descriptor_length
	descriptor_count
	for(n=0; n<N; n++) {
		Descriptor()
	}
}

 */
	public String shortReport() {
		StringBuffer msg=new StringBuffer();
		msg.append(
		report(dec,"compatibility descriptor length")+
		report(dec,"descriptor count")
		);
		// Skips the bogus error child, so the report nests only descriptors that were decoded.
		for(Object o: children) {
			if(!(o instanceof CompatibilityDescriptor)) continue;
			// Each child's text is indented by two spaces and wrapped in braces.
			msg.append("{\n"+Util.indent("  ",((CompatibilityDescriptor)o).shortReport())+"}\n");
		}
		return msg.toString();
	}

	private static final String DESCRIPTION="compatibility descriptors";
	public String treeLabel() {
		return DESCRIPTION;
	}

}
