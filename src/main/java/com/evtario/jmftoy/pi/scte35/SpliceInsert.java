/*
 * Presents a decoded splice_insert command in two ways: as its own text-plus-hex readout, and as a
 * nested text block that SpliceInfoSection indents into the section readout. Both paths share
 * nestedReport, so the choice of fields is made in one place.
 */
package com.evtario.jmftoy.pi.scte35;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.scte35.SpliceInsertCommandDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class SpliceInsert extends LeafPacketInterpreter implements PacketInterpreter.NestableReport {

	SpliceInsertCommandDecoder dec;

	public static final String DESCRIPTION="splice_insert";

	public SpliceInsert(TreeNode parent, SpliceInsertCommandDecoder dec) {
		super(parent);
		this.dec=dec;
	}

	@Override
	public long getLength() {
		return getBuffer().getLength();
	}

	public Component getReadout() {
		StringBuffer msg=new StringBuffer("splice_insert\n==\n");
		msg.append(nestedReport());
		return scrolledTextWithHex(msg.toString(), getBuffer());
	}
	public String nestedReport() {
		StringBuffer msg=new StringBuffer();
		msg.append(
				report(dec, "splice event ID")
				+ report(dec, "splice event cancel indicator")
				);
		// A cancelled event reports only its ID and the cancel flag; every other field is read
		// only when the indicator is false.
		if(!dec.getSpliceEventCancelIndicator()) {	
			msg.append(
					report(dec, "out of network indicator")
					+ report(dec, "program splice flag")
					+ report(dec, "duration flag")
					+ report(dec, "splice immediate flag")
					);
			try {
				// The splice time is present only for a program splice that is not immediate; its
				// lines get two leading spaces so they nest under the flags.
				if(dec.getProgramSpliceFlag() && !dec.getSpliceImmediateFlag()) {
					msg.append("  "+report(dec.timeDecoder, "time specified flag"));
					if(dec.timeDecoder.getTimeSpecifiedFlag()) {
						msg.append("  "+report(dec.timeDecoder, "PTS time"));
					}
				}
				if(dec.getDurationFlag()) {
					msg.append("  "+report(dec, "auto return"));
					msg.append("  "+report(dec, "duration"));
				}
			} catch (DecodeException e) {
				e.printStackTrace();
				msg.append(e.getLocalizedMessage());
			}
			msg.append(
					report(dec, "unique program id")
					+ report(dec, "avail num")
					+ report(dec, "avail expected")
					);
		}
		return msg.toString();
	}
	private ByteSequence getBuffer() { return dec.buffer; }
	@Override
	public String treeLabel() {
		return DESCRIPTION;
	}
}
