/*
 * Presents a field locator table payload as a tree node with a text readout. A GXFFLTPacketDecoder
 * built over the given bytes supplies the length, two header fields and the per-entry offsets, and
 * getReadout formats them above a hex view of the same buffer.
 */
package com.evtario.jmftoy.pi.gxf;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.decoders.gxf.GXFFLTPacketDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class GXFFLTPacket extends ParentPacketInterpreter implements PacketInterpreter {

	public static final String DESCRIPTION = "field locator table";

	protected GXFFLTPacketDecoder dec;

	public GXFFLTPacket(TreeNode parent, ByteSequence buffer){
		super(parent);
		dec = new GXFFLTPacketDecoder(buffer);
	}

	public long getLength() {
		return dec.getLength();
	}
	
	@Override
	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n"
				+ report(dec, "fields per FLT")
				+ report(dec, "count")
				+ "\n"
				+ "offsets : \n"
				);
		// Offsets are read one at a time up to the decoded count. If any read throws, its stack
		// trace is appended in place of the remaining entries, so a short table still yields a
		// readout listing the offsets decoded before the failure.
		try {
			for (int i=0; i<dec.getCount(); i++) {
				if (i!=0) {msg.append(", ");}
				msg.append(dec.getOffsetKilobytes(i)+"K");
			}
		} catch(Exception e) {
			msg.append(ExceptionPanel.stringStackTrace(e));
		}
		msg.append("\n");
		return scrolledTextWithHex(msg, dec.buffer);
	}

	@Override
	public String treeLabel() {
		return DESCRIPTION;
	}

	
}
