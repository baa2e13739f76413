/*
 * A List of VC-1 packet nodes that parses the buffer only as far as callers read. cursor marks the
 * first unparsed byte, and packets holds the nodes built so far in buffer order. Each
 * getNextPacket call makes one node: a hex dump of bytes before the next start code, a parsed
 * packet at a start code, or, when parsing fails, a hex dump up to the following start code. get
 * parses until the index exists, and size parses everything left.
 */
package com.evtario.jmftoy.pi.vc1;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyPESList;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

public class LazyVC1PacketList extends AbstractList<PacketInterpreter> {

	private PacketInterpreter parent;
	private ByteSequence buffer;
	long cursor = 0;
	ArrayList<PacketInterpreter> packets = new ArrayList<PacketInterpreter>();
	State state = new State();

	public LazyVC1PacketList(PacketInterpreter parent, ByteSequence buffer) {
		this.parent = parent;
		this.buffer = buffer;
	}

	@Override
	public PacketInterpreter get(int index) {
		// Reading past the end makes getNextPacket throw IndexOutOfBoundsException once the buffer
		// is used up.
		while (index >= packets.size())
			getNextPacket();
		return packets.get(index);
	}

	private void getNextPacket() {
		PacketInterpreter pi;
		if (!buffer.hasByteAt(cursor))
			throw new IndexOutOfBoundsException("attempt to get packet after buffer is exhausted");
		long scan = Util.findNextStartCode(buffer, cursor);
		long newCursor;
		// Bytes before a start code become a hex dump; for example, with cursor 0 and a start code
		// at 10, bytes 0-9 are dumped and cursor moves to 10.
		if (scan > cursor) {
			pi = new HexDump(parent, new Subsequence(buffer, (long)cursor, scan-cursor));
			newCursor = scan;
		} else {
			try {
				pi = VC1Packet.parse(parent,
						new ShiftedSequence(buffer, scan),
						state);
				// The next packet starts right after the parsed one, so the packet's own length
				// decides where parsing resumes.
				newCursor = scan + pi.getLength();
			} catch (DecodeException e) {
				// The search starts three bytes past cursor so it skips the current start code
				// prefix. The failed bytes then up to the next start code become one dump, for
				// example 10-49 when the next code is at 50.
				scan = Util.findNextStartCode(buffer, cursor + 3);
				pi = new HexDump(e.getLocalizedMessage(), parent, new Subsequence(buffer, (long)cursor, scan-cursor));
				newCursor = scan;
			}
		}
		cursor = newCursor;
		packets.add(pi);
	}

	@Override
	public int size() {
		if (buffer.hasByteAt(cursor))
			new Exception("LazyVC1PacketListPacketList.size()").printStackTrace();
		// Parses all remaining bytes; any exception stops parsing, and size then returns the count
		// parsed so far.
		try {
			while (buffer.hasByteAt(cursor))
				getNextPacket();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packets.size();
	}

	public Iterator<PacketInterpreter> iterator() {
		return new LazyPESList.LazyIterator<PacketInterpreter>(this);
	}

	public static class State {

	}
}
