/*
 * Leaf tree node for an EBIF section header, which decodes its length, heap and extension fields
 * for display.
 */
package com.evtario.jmftoy.pi.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.etv.EBISectionHeaderDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class EBISectionHeader extends LeafPacketInterpreter {
	public final static String DESCRIPTION = "EBI section header";
	public EBISectionHeaderDecoder dec;

	public EBISectionHeader(TreeNode parent, ByteSequence buffer)
		throws DecodeException {
		super(parent);
		this.dec = new EBISectionHeaderDecoder(buffer);
	}

	@Override
	public long getLength() {
		// This returns the decoder's length, not its buffer's. EBIResource moves past the header
		// by this value, but it finds the section's end from the sh length field.
		return dec.getLength();
	}

	@Override
	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n");
		msg
			.append(report(dec, "sh length"))
			.append(report(dec, "heap offset"))
			.append(report(dec, "heap length"))
			.append(report(dec, "header extension length"));
		return scrolledTextWithHex(msg, dec.buffer);
	}

	@Override
	public String treeLabel() {
		return DESCRIPTION;
	}
	

}
