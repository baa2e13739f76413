/*
 * Shows a recovery point SEI message. Its fields come from SEIRecoveryPointDecoder, and SEI uses
 * getLength to step to the next message.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.SEIRecoveryPointDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class SEIRecoveryPoint extends SEIMessage<SEIRecoveryPointDecoder> {

	public static final String DESCRIPTION = "SEI recovery point";

	public SEIRecoveryPoint(TreeNode parent, ByteSequence buf) throws DecodeException {
		super(parent, new SEIRecoveryPointDecoder(buf));
	}

	/**
	 * Any NullPointerException from the decoder is printed and then rethrown unchanged, so SEI's
	 * constructor still catches it and adds an error node.
	 */
	@Override
	public long getLength() {
		try {
			return dec.getLength();
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw e;
		}
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append("SEI recovery point\n===\n" + coreReport());


		msg.append(report(dec, "recovery frame cnt") + report(dec,
				"exact match flag") + report(dec, "broken link flag")
				+ report(dec, "changing slice group idc"));

		// Uses the decoder's buffer and partitions for the hex pane.
		return scrolledTextWithHex(msg, dec.buffer, dec.partitions);
	}

	public String treeLabel() {
		return DESCRIPTION;
	}
}
