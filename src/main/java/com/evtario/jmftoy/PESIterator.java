/*
 * Splits a raw byte sequence into PES packets, one per call, tracking cursor and a running packet
 * number. Bytes before the next PES start code come back as a garbage BogusPacket; otherwise a PES
 * packet is parsed at cursor with the shared state and cursor moves past its length.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.MPEGElementaryStream;
import com.evtario.jmftoy.pi.PacketInterpreter;

import javax.swing.tree.TreeNode;

public class PESIterator extends CachingIterator<PacketInterpreter.Numbered> {
	ByteSequence buffer;

	private TreeNode parent;

	long cursor = 0;

	long packetNumber = 0;

	public MPEGElementaryStream.State state = new MPEGElementaryStream.State();

	public PESIterator(TreeNode parent, ByteSequence buffer) {
		this.buffer = buffer;
		this.parent = parent;
	}

	@Override
	protected PacketInterpreter.Numbered manufactureForCache() {
		if (!buffer.hasByteAt(cursor)) {
			return null;
		}

		long offset = Util.findNextPESStartCode(buffer, cursor);
		PacketInterpreter.Numbered rval;

		if (offset > cursor) {
			rval = new BogusPacket("garbage", parent, new Subsequence(buffer, cursor,
					offset - cursor), packetNumber++);
			cursor = offset;
		} else {
			ShiftedSequence sub = new ShiftedSequence(buffer, cursor);
			rval = MPEGElementaryStream.getPESPacket(parent, sub, packetNumber++, state);
			cursor += rval.getLength();
		}

		return rval;
	}
}
