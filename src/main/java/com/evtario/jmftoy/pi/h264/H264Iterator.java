/*
 * Lazily splits a byte buffer into H.264 packet interpreters, producing one per
 * manufactureForCache call and moving a cursor past it. Bytes before the next start code become a
 * plain hex dump. A NAL unit at the cursor is parsed with the shared state. A unit that fails to
 * decode becomes a hex dump labeled with the error.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;

public class H264Iterator extends CachingIterator<PacketInterpreter>  {
	private ByteSequence buffer;
	private long cursor = 0;
	public LazyNALPacketList.State state = new LazyNALPacketList.State();

	public H264Iterator(ByteSequence buffer) {
		this.buffer = buffer;
	}

	protected PacketInterpreter manufactureForCache() {
		long newCursor;
		PacketInterpreter pi;
		// null is returned once no byte exists at the cursor.
		if (!buffer.hasByteAt(cursor)) {
			return null;
		}
		long scan = Util.findNextStartCode(buffer, cursor);
		if (scan > cursor) {
			pi = new HexDump(null, new Subsequence(buffer, cursor, scan - cursor));
			newCursor = scan;
		} else {
			try {
				pi = NALUnit.parse(null, new ShiftedSequence(buffer, scan), state);
				newCursor = scan + pi.getLength();
			} catch (DecodeException e) {
				// skip past this start code and dump the undecodable bytes
				scan = Util.findNextStartCode(buffer, cursor + 3);
				// The search restarts 3 bytes past the cursor so it does not find the same start
				// code again. The dump then covers everything from the cursor up to the next start
				// code.
				pi = new HexDump(e.getLocalizedMessage(), null, new Subsequence(buffer, cursor,
				                                                                scan - cursor));
				newCursor = scan;
			}
		}
		cursor = newCursor;
		return pi;
	}

	public long getCursor() {return cursor;}
}
