/*
 * Leaf tree node that decodes an EBIF table directory; EBIResource reads the same package-visible
 * decoder to walk each entry.
 */
package com.evtario.jmftoy.pi.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.etv.EBITableDirectoryDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class EBITableDirectory extends LeafPacketInterpreter {
	public final static String DESCRIPTION = "EBI table directory";
	EBITableDirectoryDecoder dec;

	public EBITableDirectory(TreeNode parent, ByteSequence buffer)
		throws DecodeException {
		super(parent);
		dec = new EBITableDirectoryDecoder(buffer);
	}

	@Override
	public long getLength() {
		// EBIResource adds this to its cursor, so any bytes after the directory are dumped as raw
		// tables.
		return dec.getLength();
	}

	@Override
	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n");
		msg
			.append(report(dec, "count"))
		;
		try {
			// Each entry prints as a brace block, and its offset value is labelled resource for
			// external entries and offset for the others. A DecodeException ends the listing but
			// keeps the entries already written.
			for (int i = 0; i < dec.getCount(); i++) {
				msg.append("{\n  external : ");
				boolean external = dec.getExternal(i);
				msg.append(external)
					.append("\n  type : ")
					.append(dec.getType(i))
					.append("\n  " + (external ? "resource" : "offset") + " : ")
					.append(dec.getOffset(i))
					.append("\n}\n");
			}
		}
		catch (DecodeException e) {
			msg.append(e.getLocalizedMessage() + "\n");
		}
		return scrolledTextWithHex(msg, dec.buffer);
	}

	@Override
	public String treeLabel() {
		return DESCRIPTION;
	}
}
