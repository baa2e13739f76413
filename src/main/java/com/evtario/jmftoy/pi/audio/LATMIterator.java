package com.evtario.jmftoy.pi.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.audio.LATMFrameDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

/**
 * An iterator over a sequence of LATM frames.
 *
 */
public class LATMIterator extends CachingIterator<PacketInterpreter.Numbered> {

	    long cursor=0L;
	    long packetNumber=0L;
	    private final PacketInterpreter parent;
	    private final ByteSequence buffer;
	    
	    /**
	     * 
	     * @param parent	Parent packet interpreter
	     * @param buffer	Octets from which to construct the LATM frames
	     */
	    public LATMIterator(PacketInterpreter parent, ByteSequence buffer) {
			this.parent=parent;
			this.buffer=buffer;
		}

		@Override
		protected PacketInterpreter.Numbered manufactureForCache() {
			// Returning null ends iteration at the end of the buffer.
			if (! buffer.hasByteAt(cursor))
				return null;
			PacketInterpreter.Numbered rval=fabricate();
			cursor+=rval.getLength();
			// Incremented only after fabricate returns, so an exception does not use up a number.
			packetNumber++;
			return rval;
		}

		/**
		 * Create the next packet interpreter, starting with "cursor."
		 * 
		 * Note: does *not* increment cursor!
		 */
		private PacketInterpreter.Numbered fabricate()
		{
			// Uses LATMFrameDecoder's start code search, not AudioFrameDecoder's.
			long start = LATMFrameDecoder.huntAudioStartCode(buffer, cursor);
			if (start > cursor) {
				return new BogusPacket("garbage", parent, new Subsequence(buffer,
						cursor, start - cursor), packetNumber);
			}
			// At least 8 bytes from cursor are needed before decoding; fewer become one "short
			// tail" packet.
			if (!buffer.hasByteAt(cursor + 7)) {
				return new BogusPacket("short tail", parent, new ShiftedSequence(
						buffer, cursor), packetNumber);
			}
			try {
				PacketInterpreter.Numbered rval=new LATMFrame(parent, new ShiftedSequence(buffer, cursor), packetNumber);
				return rval;
			} catch (DecodeException e) {
				// Searching from cursor+1 keeps the same start code from matching again. The bogus
				// packet spans up to the next candidate.
				long start2 = LATMFrameDecoder.huntAudioStartCode(buffer,
						cursor + 1); // don't hit the same code again!
				return new BogusPacket("bad audio header: "
						+ e.getLocalizedMessage(), parent, new Subsequence(
						buffer, cursor, start2 - cursor), packetNumber);
			}

		}
}
