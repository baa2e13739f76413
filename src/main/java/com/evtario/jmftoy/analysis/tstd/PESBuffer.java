/*
 * Reassembles one PES stream from buffers appended by load, each tagged with its start PCR and
 * byte rate, and turns it into FillOrDiscard records through check. check runs a small state
 * machine: find a start code, read a header whose stream id matches, then pick a consumer for the
 * payload. The consumer emits payload slices timed from the loaded buffers. When it finishes, the
 * state returns to hunting for a start code. Bytes skipped along the way (garbage, other streams'
 * packets, headers) are reported as the discarded count of the record that check returns. Each
 * step trims what it used from the front of fbs.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.HexDump;

import java.io.EOFException;
import java.io.IOException;

public class PESBuffer {
	final int streamID;
	FrankensteinByteSequence fbs = new FrankensteinByteSequence();
	boolean hasStartCode = false;
	boolean hasPESHeader = false;
	/**
	 * Strategy for one packet's payload: consume emits the next slice, chuck is told when bytes
	 * are trimmed from the front of fbs, and noteTiming is told when a new buffer is loaded.
	 */
	public abstract class PayloadConsumer {
		public abstract FillOrDiscard consume(long discarded) throws EOFException;
		public abstract boolean finished();
		public abstract void chuck(long count);
		public abstract void noteTiming(double startPCR, long bytes, double bytesPerSecond);
	}
	public PayloadConsumer consumer = null;
	public static class TimingRecord {
		public final double startPCR;
		public final long bytes;
		public final double bytesPerSecond;
		public TimingRecord(double startPCR, long bytes, double bytesPerSecond) {
			super();
			this.startPCR = startPCR;
			this.bytes = bytes;
			this.bytesPerSecond = bytesPerSecond;
		}
		/**
		 * Drops bytes from the front and moves the start by their play time: at 90000 bytes/s,
		 * dropping 10 bytes adds 10 ticks.
		 */
		public TimingRecord chuck(long discarding) {
			return new TimingRecord(
					startPCR + discarding / bytesPerSecond * 90000.0,
					bytes - discarding,
					bytesPerSecond);
		}
	}
	/**
	 * Handles a packet of unstated length: the payload runs until the next PES start. timings
	 * holds up to five loaded buffers still in fbs, oldest first.
	 */
	public class HuntingConsumer extends PayloadConsumer {
		public TimingRecord[] timings = new TimingRecord[5];
		public HuntingConsumer(double startPCR, long bytes, double bytesPerSecond) {
			super();
			// Trims the record for the last loaded buffer to the part still in fbs: a 184-byte
			// buffer with 170 bytes left starts 14 bytes later.
			timings[0] = new TimingRecord(startPCR, bytes, bytesPerSecond)
				.chuck(bytes-fbs.getLength());
		}
		public FillOrDiscard consume(long discarded) throws EOFException {
			// consume must not be called after finished returns true.
			if(timings==null) throw new NullPointerException("wrong");
			long o = ElementaryPacketDecoder.huntForPESPacket(fbs, 0);
			// No next start was found. The first record is emitted whole only when the records
			// after it hold at least 2 bytes between them; otherwise it waits and returns only any
			// discard count.
			if(o>=fbs.getLength()) {
				long reserve = 0;
				int i;
				for(i=timings.length-1;i>=0 && reserve < 2;i--) {
					if(timings[i]!=null)
						reserve += timings[i].bytes;
				}
				if(i<0)
					return maybeDiscard(discarded);
				return emitFill(timings[0], discarded, timings[0].bytes);
			} else if(o<timings[0].bytes){
				FillOrDiscard rval= emitFill(timings[0], discarded, o);
				timings = null;
				return rval;
			} else {
				// The next start lies beyond the first record, so that whole record is payload.
				return emitFill(timings[0], discarded, timings[0].bytes);
			}
		}
		public boolean finished() {
			return timings==null;
		}
		public void chuck(long count) {
			timings[0] = timings[0].chuck(count);
		}
		public void noteTiming(double startPCR, long bytes, double bytesPerSecond) {
			for(int i=0;i<timings.length;i++) {
				if(timings[i]==null) {
					timings[i]= new TimingRecord(startPCR, bytes, bytesPerSecond);
					return;
				}
			}
			// Loading more than five buffers without a consume freeing a slot is an error.
			throw new IllegalStateException("too many timings");
		}
		
		/**
		 * Trims fbs without calling chuck, because shift drops the consumed record from timings
		 * whole.
		 */
		private FillOrDiscard emitFill(TimingRecord t, long discarded, long count) throws EOFException {
			FillOrDiscard rval = new FillOrDiscard(
					t.startPCR, count, t.bytesPerSecond, dts,
					new Subsequence(fbs,0,count),discarded);
			shiftFBS_(count);
			shift();
			return rval;
		}
		private void shift() {
			for(int j=0;j+1<timings.length;j++) {
				timings[j] = timings[j+1];
			}
			timings[timings.length-1]=null;
		}
	}
	double lastStartPCR;
	long lastBufferLength;
	double lastBytesPerSecond;
	TimeStamp dts;
	
	public PESBuffer(int streamID) {
		super();
		this.streamID = streamID;
	}
	
	public void loadD(double startPCR, double bytesPerSecond, byte[] buffer) {
		load(startPCR, buffer.length, bytesPerSecond, new ByteArraySequence(buffer));
	}
	
	public void load(double startPCR, long bytes, double bytesPerSecond, ByteSequence buffer) {
		lastStartPCR= startPCR;
		lastBufferLength = bytes;
		lastBytesPerSecond=bytesPerSecond;
		fbs.add(buffer);
		if(consumer!=null)
			consumer.noteTiming(startPCR, bytes, bytesPerSecond);
	}
	
	public static class FillOrDiscard extends VideoBufferMB.Fill {
		public final long discarded;
		public FillOrDiscard(double startPCR, long bytes, double bytesPerSecond, TimeStamp dts,
				ByteSequence buffer, long discarded) {
			super(startPCR, bytes, bytesPerSecond, dts, buffer);
			this.discarded = discarded;
		}
		
		public String toString() {
			return (""+bytes+"@"+startPCR+"/"+bytesPerSecond+" -"+discarded);
		}
	}
	
	public FillOrDiscard check() throws IOException {
		if(fbs.getLength()<1) return null;		// must have something here
		long discarded = 0;
		if(!hasStartCode) {
			long startCodeOffset =Util.findNextStartCode(fbs);
			// Without a start code, the bytes stay in fbs for the next call.
			if(startCodeOffset >= fbs.getLength()) {	// didn't find sc
				return null;
			}
			hasStartCode = true;
			// Garbage ahead of the start code is dropped and counted as discarded.
			shiftFBS(startCodeOffset);
			discarded += startCodeOffset;
		}
		if(!hasPESHeader) {
			long available = fbs.getLength();
			if(available < 4)
				return maybeDiscard(discarded);	// too short
			HexDump.hexDump(fbs);
			// Byte 3, after the three start-code bytes, is the stream id.
			int streamID = fbs.getUnsignedByte(3);
			// A packet of another stream: only its four start-code bytes are dropped, and the hunt
			// for a start code resumes after them.
			if(streamID != this.streamID) {
				shiftFBS(4);
				discarded += 4;
				hasStartCode=false;
				return maybeDiscard(discarded);
			}
			
			// Determine length of fixed portion of header
			int payloadOffset;
			if(ElementaryPacketDecoder.hasOptionalPESHeader_(streamID)) {
				if(available < 9)	// can't read data_offset field
					return maybeDiscard(discarded);	// too short
				// 9 fixed bytes plus the header-data length in byte 8: a value of 5 puts the
				// payload at byte 14.
				payloadOffset = 9 + fbs.getUnsignedByte(8);
			} else payloadOffset = 6;
			
			// see if we have complete header
			if(available < payloadOffset)
				return maybeDiscard(discarded);	// too short
			// we have a complete packet header.

			CommonDecoder dec = new CommonDecoder(fbs);
			checkForDTS(dec, streamID);
			int PES_packet_length = dec.integer(32, 16);
			// Bits 32 to 47 hold a length counted from byte 6. Zero with the optional header means
			// the length is unstated, so the payload is hunted. Otherwise a length of 1000 with
			// the payload at byte 14 leaves 992 payload bytes.
			if(PES_packet_length == 0 &&
					ElementaryPacketDecoder.hasOptionalPESHeader_(streamID)) {
				consumer = new HuntingConsumer(lastStartPCR, lastBufferLength, lastBytesPerSecond);
			} else consumer = new PredeterminedConsumer(
					PES_packet_length - payloadOffset + 6);
			
			// advance fbs past PES header
			hasPESHeader = true;
			// The consumer is created before this shift, so its chuck sees the header bytes
			// removed.
			shiftFBS(payloadOffset);
			discarded += payloadOffset;
		}
		
		FillOrDiscard rval = consumer.consume(discarded);
		// A finished consumer resets the state, so the next call hunts for a new start code.
		if(consumer.finished()) {
			consumer = null;
			hasPESHeader = false;
			hasStartCode = false;
		}
		return rval;
	}

	private void checkForDTS(CommonDecoder dec, int streamID) {
		if(!ElementaryPacketDecoder.hasOptionalPESHeader_(streamID))
			return;
		// pts_dts_flags sit in the top two bits of byte 7; the values 0 and 1 leave dts unchanged.
		int pts_dts_flags = dec.integer(56, 2);
		try {
			switch(pts_dts_flags) {
			case 0:
			case 1:
				return;
			case 2:
				// Only a presentation stamp is flagged, and that stamp is stored in dts.
				dts = ElementaryPacketDecoder.get33int(dec, 76);
				return;
			case 3:
				// Both stamps are present, and the second one, the decode stamp, is read.
				dts = ElementaryPacketDecoder.get33int(dec, 116);
				return;
			}
		} catch (DecodeException e) {
			e.printStackTrace();
		}
	}

	private FillOrDiscard maybeDiscard(long discard) {
		// Returns null when nothing was skipped; otherwise returns a record with zero bytes and no
		// buffer that carries only the discard count.
		if(discard<1) return null;
		return new FillOrDiscard(0,0,0,dts,null,discard);
	}

	private void shiftFBS(long count) throws EOFException {
		shiftFBS_(count);
		if(consumer!=null)
			consumer.chuck(count);
	}
	
	private void shiftFBS_(long count) throws EOFException {
		// The bytes after count become the new fbs.
		fbs = (com.evtario.jmftoy.FrankensteinByteSequence) fbs.harden(count, fbs.getLength()-count);
	}

	public class PredeterminedConsumer extends PayloadConsumer {
		public long remainingPayloadBytes;
		public PredeterminedConsumer(long remainingPayloadBytes) {
			super();
			this.remainingPayloadBytes = remainingPayloadBytes;
		}
		public FillOrDiscard consume(long discarded) throws EOFException {
			// Emits whatever fbs holds, capped at what the packet still owes.
			long count = Math.min(remainingPayloadBytes, fbs.getLength());
			if(count<1)
				return maybeDiscard(discarded);
			FillOrDiscard rval = new FillOrDiscard(
					lastStartPCR + (lastBufferLength - fbs.getLength()) / lastBytesPerSecond * 90000.0,
					count,
					lastBytesPerSecond,
					dts,
					new Subsequence(fbs, 0, count),
					discarded);
			remainingPayloadBytes -= count;
			shiftFBS(count);
			return rval;
		}
		public boolean finished() {
			return remainingPayloadBytes<1;
		}
		public void chuck(long count) {
		}
		public void noteTiming(double startPCR, long bytes,
				double bytesPerSecond) {
		}
	}
}
