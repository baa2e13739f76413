/*
 * Pulls PES packet payloads out of a rolling byte buffer and hands them to a callback. Each parse
 * call does one of two things: it lets the active consumer copy payload bytes, or it finds the
 * next 00 00 01 start code with a PES stream id, drops that header and installs a consumer. The
 * consumer is a fixed-count one when the length field is usable, and otherwise one that copies
 * until the next PES start code. Because the consumer lives in a field, a packet can span many
 * parse calls as bytes arrive.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.pi.MPEGElementaryStream;

public class PESBuffer extends RollingBuffer {

	/**
	 * Consumer for the packet whose header was last dropped; null while looking for a header.
	 */
	Consumer active;
	
	/**
	 * Spot an elementary PES packet, perhaps one presumed by knowing the PID. Feeds payload of
	 * elementary PES packets to the callback, for as much as is present in the buffer.
	 */
	public boolean parse(Callback cb) {
		if (active != null) {
			boolean rval = active.copy();
			if (rval)
				active=null;
			return rval;
		}
		
		while (count > 3 && !atStartCode(base)) { // 4 = sizeof 000001 + stream code
			base++;
			count--;
		}
		if (count < 4)
			return false;
		
		// A stream id that is not a PES code skips only the 3 start-code bytes and returns true,
		// so the caller calls again.
		int streamID = 0xff & buffer[base+3];
		if (!MPEGElementaryStream.isPESPacketCode(streamID)) {
			base += 3;
			count -= 3;
			return true;
		}
		int payloadOffset;
		if (ElementaryPacketDecoder.hasOptionalPESHeader_(streamID)) {
			if (count<9)
				return false;
			payloadOffset = 9+ (0xff & buffer[base+8]);
		} else 
			payloadOffset = 6;

		if (count < payloadOffset)
			return false;
		
		int PES_packet_length = (0xff & buffer[base+4]) << 8 | (0xff & buffer[base+5]);
		if (PES_packet_length == 0 && ElementaryPacketDecoder.hasOptionalPESHeader_(streamID)) {
			// unbounded packet - infer packet length from scanning
			active = new HuntingConsumer(cb);
		} else {
			// The length field counts bytes after byte 6, so payload = length + 6 - payloadOffset;
			// e.g. length 256 with header data length 5 gives payloadOffset 14 and 248 payload
			// bytes.
			active = new PredeterminedConsumer(cb, PES_packet_length - payloadOffset +6 );
		}
		consume(payloadOffset); // the consumer is key to producing output.
		return false;
	}
	
	private boolean atStartCode(int offset) {
		return buffer[offset] == 0 && buffer[offset+1] == 0 && buffer[offset+2] == 1;
	}

	private class PredeterminedConsumer implements Consumer {
		int remaining;
		private final Callback cb;

		public PredeterminedConsumer(Callback cb, int remaining) {
			this.remaining = remaining;
			this.cb = cb;
		}
		
		public boolean copy() {
			int n = Math.min(remaining, PESBuffer.this.count);
			cb.feed(PESBuffer.this.buffer, PESBuffer.this.base, n);
			PESBuffer.this.consume(n);
			remaining -= n;
			return remaining == 0;
		}
		
	}

	private class HuntingConsumer implements Consumer {

		private final Callback cb;

		public HuntingConsumer(Callback cb) {
			this.cb = cb;
		}

		public boolean copy() {
			int offset=0;
			boolean rval = false;
			// Stops 3 bytes short of the end so a start code split at the tail waits for the next
			// call; true means the next PES start code now sits at base.
			while (offset + 3 < PESBuffer.this.count) {
				if (PESBuffer.this.atStartCode(PESBuffer.this.base+offset)) {
					int startCode = (0xff & PESBuffer.this.buffer[base+offset+3]);
					if (MPEGElementaryStream.isPESPacketCode(startCode)) {
						rval=true;
						break;
					}
				}
				offset++;
			}
			if (offset>0)
				cb.feed(PESBuffer.this.buffer, PESBuffer.this.base, offset);
			consume(offset);
			return rval;
		}
		
	}

	public static interface Consumer {
		public boolean copy();
	}
	
	public static interface Callback {
		public void feed(byte[] buf, int off, int len);
	}
}
