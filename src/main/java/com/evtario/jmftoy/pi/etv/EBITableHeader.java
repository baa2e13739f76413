/*
 * Tree node for one EBIF table header, which EBIResource builds at the section header's start plus
 * a directory offset; it decodes the table's row and column layout for the readout.
 */
package com.evtario.jmftoy.pi.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.etv.EBITableHeaderDecoder;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class EBITableHeader extends ParentPacketInterpreter {
	public static final String DESCRIPTION = "EBI table header";
	EBITableHeaderDecoder dec;

	public EBITableHeader(TreeNode parent, ByteSequence buffer)
		throws DecodeException {
		super(parent);
		dec = new EBITableHeaderDecoder(buffer);
	}

	@Override
	public long getLength() {
		return dec.getLength();
	}

	@Override
	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n");
		msg
			.append(report(dec, "rows"))
			.append(report(dec, "row width"))
			.append(report(dec, "metadata"))
			.append(report(dec, "metadata count"))
			.append(report(dec, "columns"))
			.append(report(dec, "reserved"));
		// The type, width and offset of each column are reported in a brace block indented by two
		// spaces, one block for each of the columns the decoder counts.
		for (int i = 0; i < dec.getColumns(); i++) {
			EBITableHeaderDecoder.Column col = dec.getColumn(i);
			msg.append("{\n" + Util.indent("  ",
				report(col, "column type")
				+ report(col, "column width")
				+ report(col, "column offset")
			) + "}\n");
		}
		return scrolledTextWithHex(msg, dec.buffer);
	}

	@Override
	public String treeLabel() {
		return DESCRIPTION;
	}
}
