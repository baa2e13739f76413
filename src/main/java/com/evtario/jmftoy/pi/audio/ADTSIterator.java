/*
 * Walks a byte buffer from offset zero and yields ADTS frames, plus BogusPacket nodes for spans
 * that do not decode, one per manufactureForCache call. cursor and packetNumber are the shared
 * state. manufacture reads them without changing them, and manufactureForCache then moves cursor
 * past the packet it got.
 */
package com.evtario.jmftoy.pi.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.audio.AudioFrameDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

public class ADTSIterator extends CachingIterator<PacketInterpreter.Numbered> {

	private final PacketInterpreter parent;
	private final ByteSequence buffer;
	
	public ADTSIterator(PacketInterpreter parent, ByteSequence buffer) {
		this.parent=parent;
		this.buffer=buffer;
	}

	long cursor=0L;
	long packetNumber=0L;

	@Override
	protected PacketInterpreter.Numbered manufactureForCache() {
		// Returning null once cursor is past the last byte ends the sequence.
		if (! buffer.hasByteAt(cursor))
			return null;
		try {
			PacketInterpreter.Numbered rval=manufacture();
			cursor+=rval.getLength();
			return rval;
		} finally {
			packetNumber++;
		}
		
	}

	/**
	 * Create the next packet interpreter, starting with "cursor."
	 * Does not move the cursor.
	 */
	private PacketInterpreter.Numbered manufacture() {
		long start = AudioFrameDecoder.huntAudioStartCode(buffer, cursor);
		// Bytes before the next start code become one garbage packet. For example, cursor 100 and
		// start 110 give a 10-byte packet, and the next call begins at 110.
		if (start > cursor) {
			return new BogusPacket("garbage", parent, new Subsequence(buffer,
					cursor, start - cursor), packetNumber);
		}
		// An ADTS frame is only tried when the bytes from cursor through cursor+7 exist. Otherwise
		// the remainder becomes a short tail.
		if (!buffer.hasByteAt(cursor + 7)) {
			return new BogusPacket("short tail", parent, new ShiftedSequence(
					buffer, cursor), packetNumber);
		}
		try {
			return new ADTSFrame(parent, new ShiftedSequence(buffer, cursor), packetNumber);
		} catch (DecodeException e) {
			// Searching from cursor+1 gives the bogus packet a length of at least one, so the
			// cursor always moves forward.
			long start2 = AudioFrameDecoder.huntAudioStartCode(buffer,
					cursor + 1); // don't hit the same code again!
			return new BogusPacket("bad audio header: "
					+ e.getLocalizedMessage(), parent, new Subsequence(
					buffer, cursor, start2 - cursor), packetNumber);
		}
	}
}
