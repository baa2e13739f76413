/*
 * Wraps an SDB program select request as a leaf tree node. The constructor decodes the buffer and
 * may throw DecodeException, and getLength reports the decoder's length. The readout lists seven
 * named fields above a hex view of the same bytes.
 */
package com.evtario.jmftoy.pi.sdv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.sdv.SDBPRogramSelectRequestDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class SDBPRogramSelectRequest extends LeafPacketInterpreter {

	public static final String DESCRIPTION = "SDB program select request";

	SDBPRogramSelectRequestDecoder dec;

	public SDBPRogramSelectRequest(TreeNode parent, ByteSequence buffer) throws DecodeException {
		super(parent);
		dec = new SDBPRogramSelectRequestDecoder(buffer);
	}

	public long getLength() {
		return dec.getLength();
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append("SDB program select request\n===\n");
		// multiReport takes the decoder and the labels in display order.
		msg.append(multiReport(dec,
				"session Id",
				"source Id",
				"private data length",
				"scheduled recording",
				"pay per view",
				"tuner endpoint",
				"service group ID"
		));
		return scrolledTextWithHex(msg, dec.buffer);
	}

	@Override
	public String treeLabel() {
		return "SDB program select request";
	}
}
