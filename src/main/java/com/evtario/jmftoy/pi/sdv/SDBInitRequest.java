/*
 * Wraps an SDB init request as a leaf tree node: the constructor decodes the buffer, getLength
 * reports the decoder's length, and the readout shows a title above a hex view of the bytes.
 */
package com.evtario.jmftoy.pi.sdv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.sdv.SDBInitRequestDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class SDBInitRequest extends LeafPacketInterpreter {

	public static final String DESCRIPTION = "SDB init request";

	SDBInitRequestDecoder dec;

	public SDBInitRequest(TreeNode parent, ByteSequence buffer) {
		super(parent);
		dec = new SDBInitRequestDecoder(buffer);
	}

	public long getLength() {
		return dec.getLength();
	}

	public Component getReadout() {
		// No decoded fields are listed, so the hex view is the only content under the title.
		StringBuffer msg = new StringBuffer();
		msg.append("SDB init request\n===\n");
		return scrolledTextWithHex(msg, dec.buffer);
	}

	@Override
	public String treeLabel() {
		return "SDB init request";
	}
}
