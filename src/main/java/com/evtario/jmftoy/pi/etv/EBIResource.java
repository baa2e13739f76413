/*
 * Splits an EBIF resource into a flat list of tree nodes: resource header, section header, table
 * directory, then one node per directory entry, with hex dumps for leftover bytes. parsePayload
 * walks the buffer with a cursor that each parsed part advances by its own length, and it finds
 * table headers at the section header's start plus each directory offset. Parse failures become
 * hex dump or exception nodes instead of propagating, so a malformed resource still yields a tree.
 */
package com.evtario.jmftoy.pi.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.LabelNode;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeNode;

public class EBIResource extends ParentPacketInterpreter<PacketInterpreter> {
	public final static String DESCRIPTION = "EBI resource";
	private ByteSequence buffer;
	
	// buffer should start at the EBIF resource header
	@SuppressWarnings("unchecked")
	public EBIResource(TreeNode parent, ByteSequence buffer) {
		super(parent);
		this.buffer = buffer;
		// The children are parented to this node, because it is passed as the parent for every
		// part.
		children = parsePayload(this, buffer);
	}
	
	public static List<PacketInterpreter> parsePayload(
		TreeNode parent, ByteSequence buffer) {
		CommonDecoder dec = new CommonDecoder(buffer);
		List<PacketInterpreter> rval = new LinkedList<PacketInterpreter>();
		long cursor = 0;
		try {
			// Anything that does not start with this 32-bit magic value is shown whole as a single
			// unparsed dump.
			if (0x45424946L == dec.longD(0, 32)) { // EBIF
				EBIResourceHeader rh;
				rval.add(rh = new EBIResourceHeader(parent, buffer));
				cursor += rh.getLength();
				// Directory offsets count from the section header's start, so that start is saved
				// before the cursor moves on. For example, a 20-byte resource header gives
				// shOffset 20, and a directory offset of 30 then puts that table header at byte
				// 50.
				long shOffset = cursor;
				EBISectionHeader sh;
				rval.add(sh = new EBISectionHeader(
					parent,
					new ShiftedSequence(buffer, cursor)));
				cursor += sh.getLength();
				EBITableDirectory td;
				rval.add(td = new EBITableDirectory(
					parent,
					new ShiftedSequence(buffer, cursor)));
				cursor += td.getLength();
				if (buffer.hasByteAt(cursor)) {
					rval.add(new HexDump("raw tables", parent,
						new ShiftedSequence(buffer, cursor)));
				}
				int n = td.dec.getCount();
				for (int i = 0; i < n; i++) {
					try {
						int offset = td.dec.getOffset(i);
						if (td.dec.getExternal(i)) {
							rval.add(new LabelNode(
								"external resource %" + offset, parent,
								new LinkedList<PacketInterpreter>()));
						}
						else {
							ShiftedSequence rBuf = new ShiftedSequence(
								buffer, shOffset + (long) offset);
							rval.add(new EBITableHeader(parent, rBuf));
						}
					}
					catch (DecodeException e) {
						// A bad entry becomes an exception node at its list position, and the loop
						// goes on to the next entry.
						rval.add(new ExceptionNode(parent, rval.size(), e, null));
					}
				}
				long afterTable = shOffset + sh.dec.getShLength();
				if (buffer.hasByteAt(afterTable)) {
					rval.add(new HexDump(
						"excess garbage", parent,
						new ShiftedSequence(buffer, afterTable)));
				}
			}
			else {
				rval.add(new HexDump(
					"unparsed", parent, new ShiftedSequence(buffer, cursor),
					-1));
			}
		}
		catch (Exception e) {
			rval.add(new HexDump(
				e.getLocalizedMessage(), parent,
				new ShiftedSequence(buffer, cursor), -1));
		}
		return rval;
	}

	@Override
	public long getLength() {
		return buffer.getLength();
	}

	@Override
	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n");
		return scrolledTextWithHex(msg, buffer);
	}

	@Override
	public String treeLabel() {
		return DESCRIPTION;
	}
}
