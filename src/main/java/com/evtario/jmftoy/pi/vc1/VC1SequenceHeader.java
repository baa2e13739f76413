/*
 * Displays a VC-1 sequence header as a tree node. The decoder is built from a buffer that begins
 * at the start code. getLength returns the length of the decoder's buffer, and LazyVC1PacketList
 * adds that length to decide where the next packet begins. The readout lists the decoded fields
 * above a hex view of those bytes.
 */
package com.evtario.jmftoy.pi.vc1;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.vc1.VC1SequenceHeaderDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

/**
 * VC1 sequence header
 */
public class VC1SequenceHeader extends VC1Packet {

	VC1SequenceHeaderDecoder dec;

	public VC1SequenceHeader(TreeNode parent, ByteSequence buf) throws DecodeException {
		super(parent);
		dec = new VC1SequenceHeaderDecoder(buf);
	}

	public long getLength() {
		return getBuffer().getLength();
	}

	private ByteSequence getBuffer() {
		return dec.buffer;
	}

	@Override
	public Component getReadout() {
		StringBuffer message = new StringBuffer();
		message.append("VC1 sequence header\n==\n");
		// Fields appear in this order, one report line each.
		message.append(
				report(dec, "profile")
				+ report(dec, "level")
				+ report(dec, "colordiff format")
				+ report(dec, "frmrtq postproc")
				+ report(dec, "bitrtq postproc")
				+ report(dec, "postprocflag")
				+ report(dec, "max coded width")
				+ report(dec, "max coded height")
		);
		return scrolledTextWithHex(message, getBuffer());
	}

	@Override
	public String treeLabel() {
		return "sequence_header";
	}
}
