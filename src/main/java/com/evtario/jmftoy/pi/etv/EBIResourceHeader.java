/*
 * Leaf tree node that decodes an EBIF resource header and shows its fields as a text readout
 * beside a hex dump of its bytes.
 */
package com.evtario.jmftoy.pi.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.etv.EBIResourceHeaderDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class EBIResourceHeader extends LeafPacketInterpreter {
	private EBIResourceHeaderDecoder dec;
	private final static String DESCRIPTION = "EBI resource header";
	
	public EBIResourceHeader(TreeNode parent, ByteSequence buffer)
		throws DecodeException {
		super(parent);
		dec = new EBIResourceHeaderDecoder(buffer);
	}

	@Override
	public long getLength() {
		return dec.buffer.getLength();
	}

	@Override
	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n");
		msg
			.append(report(dec, "magic"))
			.append(report(dec, "major"))
			.append(report(dec, "minor"))
			.append(report(dec, "type"))
			.append(report(dec, "header extension length"))
			.append(report(dec, "private use scope"))
			.append(report(dec, "private use scope param"))
			.append(report(dec, "private use critical"))
			.append(report(dec, "reserved extension critical"))
			.append(report(dec, "platform directory present"))
			.append(report(dec, "comment section absent"))
		;
		// The platform directory length is listed only when the platform directory present flag is
		// true.
		if (dec.getPlatformDirectoryPresent()) {
			msg.append(report(dec, "platform directory length"));
		}
		return scrolledTextWithHex(msg, dec.buffer);
	}

	@Override
	public String treeLabel() {
		return DESCRIPTION;
	}

}
