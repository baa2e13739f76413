/*
 * Models the transport-buffer stage. Packet payload byte ranges and PCRs are registered with their
 * file offsets, and drain requests from downstream are queued. checkDrain maps each payload's file
 * offset to an arrival time through a PCRSlope between two PCRs, then hands matched pieces to dest
 * at rates derived from both sides. A second copy of each payload range lets srcMixer be told once
 * per packet. Draining needs two PCRs and, until noMorePCRs, pauses at the last known one; running
 * out of drains raises overflow.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.analysis.PCRGob;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;

public class VideoBufferTB implements DrainAccepter {

	public FillAccepter dest;

	boolean pcrsClosed = false;
	LinkedList<FillBegin> fills = new LinkedList<FillBegin>();  // packet payloads
	LinkedList<FillBegin> fills2 = new LinkedList<FillBegin>();  // packet payloads not yet reported to srcMixer
	LinkedList<PCRGob> pcrs = new LinkedList<PCRGob>();  // track PCR denominated in bytes of file
	LinkedList<Drain> drains = new LinkedList<Drain>();
	/**
	 * Upper rate for the catch-up transfers in satisfyDrainWithFill, set by setDestination.
	 */
	double drainRate;

	public Mixer srcMixer;

	/**
	 * End time, in 90 kHz ticks, of the last transfer sent to dest; it is reported with an
	 * overflow.
	 */
	double T = 0;

	public void setDestination(FillAccepter dest, double bytesPerSecond) {
		this.dest = dest;
		this.drainRate = bytesPerSecond;
	}
	// records a TS packet arrival including offset and when the program stream PCR was sent (offset-wise)
	public void registerPacketArrival(MPEGTransportPacket pkt) {
		if (pkt.payload != null) {
			ByteSequence buffer = pkt.payload.getBuffer();
			registerPacketArrival(buffer.getTrueOffset(0), buffer.getTrueOffset(buffer.getLength()-1), buffer);
		}
		
		try {
			MPEGTransportPacketDecoder decoder = pkt.decoder;
			TransportPacketAdaptationDecoder adaptation = decoder.getAdaptation();
			if (adaptation != null && adaptation.getPCRFlag())
				registerPCR(adaptation.getProgramClockReference(), adaptation.getTruePCROffset());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	// analysis helping method to establish buffer level at a given PCR
	public double computeBufferLevel(double pcr1) {
		Iterator<PCRGob> pcriter = pcrs.iterator();
		PCRSlope slope = primePCRSlope(pcriter);

		// File offset at which pcr1 falls on the current slope; it is recomputed each time the
		// slope moves to the next PCR pair.
		long offset1 = slope.offsetOfPCR(pcr1);
		long bufferLevel = 0;
		for (FillBegin evt: fills) {
			if (evt.getOffset() >= slope.second.byteOffset && pcriter.hasNext()) {
				PCRGob g = pcriter.next();
				slope.shift(g);
				offset1 = slope.offsetOfPCR(pcr1);
			}
			// Fills are held in arrival order, so the first one starting after offset1 ends the
			// sum.
			if (offset1 < evt.getOffset())
				break;
			if (slope.second.PCR.gt(pcr1)) {
				bufferLevel += evt.byteCount();
				continue;
			}
			bufferLevel += evt.byteCount();
		}
		
		return bufferLevel;
	}
	private static PCRSlope primePCRSlope(Iterator<PCRGob> pcriter) {
		PCRGob[] pcrs = new PCRGob[2];
		int count = 0;
		while (count < 2 && pcriter.hasNext()) {
			PCRGob o = pcriter.next();
			pcrs[count++] = o;
		}

		// Fewer than two PCRs cannot define a slope; on success the iterator is left past both, so
		// callers can shift along the rest.
		if (count < 2)
			throw new IllegalStateException(MessageFormat.format(Messages.getString("VideoBufferTB.0"), count)); //$NON-NLS-1$

		PCRSlope slope = new PCRSlope(pcrs[0], pcrs[1]);
		return slope;
	}
/*
 * getting PCRs registered happens at a different time than the collection
 */
	public void registerPCR(TimeStamp.F pcr, long offset) {
		this.pcrs.add(new PCRGob(offset, pcr));
	}
	public void noMorePCRs() {
		pcrsClosed  = true;
	}
/*
 * getting bytes registered into the buffer happens at a different time than the collection
 */
	public void registerPacketArrival(long firstOffset, long finalOffset, ByteSequence buffer) {
		// Separate objects go into each list, so shifting the entry in fills leaves the fills2
		// entry at its original offsets.
		this.fills.add(new FillBegin(firstOffset, finalOffset, buffer));
		this.fills2.add(new FillBegin(firstOffset, finalOffset, buffer));
	}
	public void registerPacketArrivalD(long firstOffset, long finalOffset) {
		// Zero-filled payload sized to the inclusive range; e.g. offsets 188 to 371 give 184
		// bytes.
		ByteSequence buffer = new ByteArraySequence(new byte[(int)(finalOffset-firstOffset+1)]);
		registerPacketArrival(firstOffset, finalOffset, buffer);
	}
	public void drainHeadersDontCount(long bytes, Mixer mixer) {
		while (bytes > 0) {
			if (drains.isEmpty()) {
				// Drains ran out before all bytes were discarded; the rest is dropped after a
				// trace is printed.
				new Exception("excessive drain").printStackTrace();
				return;
			}
			Drain drain = drains.getFirst();

			double startPCR = drain.startPCR;
			long used;
			// Example: 40 discarded bytes against a 100-byte drain leave 60 bytes, starting
			// 40/rate*90000 ticks later.
			if (drain.bytes <= bytes) {
				used = drain.bytes;
				drains.removeFirst();
			}
			else {
				used = bytes;
				drain.adjust(startPCR, used, drain.bytesPerSecond);
			}
			if (null != mixer)
				mixer.addDrain(new VideoBufferMB.Flow(startPCR, used, drain.bytesPerSecond));
			
			bytes -= used;
		}
	}
	public void drain(double startPCR, long bytes, double bytesPerSecond) throws IOException {
		if (bytes < 1)
			new Exception("WTF?").printStackTrace();
		this.drains.add(new Drain(startPCR, bytes, bytesPerSecond));
	}
	/*
	 * this is the workhorse method of the VBV -- this is always where its crank gets turned.
	 */
	public void checkDrain() throws IOException, BufferingException, BufferOverflowException {
		if (drains.isEmpty()) {
			return;
		}
		// Two PCRs are needed to map offsets to times; returning here also skips the overflow
		// check.
		if (this.pcrs.size() < 2) {
			return;
		}

		// The slope restarts at the first two PCRs on every call, since PCRs are never removed
		// from the list.
		Iterator<PCRGob> pcrIter = this.pcrs.iterator();
		PCRSlope pcrSlope = primePCRSlope(pcrIter);

		while (!drains.isEmpty() && !fills.isEmpty()) {
			Drain drain = drains.getFirst();

			while ((!fills.isEmpty()) && drain != null) {
				FillBegin fill = fills.getFirst();

				// The fill lies at or beyond the second PCR's offset, so the slope moves one PCR
				// forward if a further PCR is known; once PCRs are closed, the last pair is used
				// beyond its range.
				if (fill.firstOffset >= pcrSlope.second.byteOffset) {
					if (pcrIter.hasNext()) {
						PCRGob g = pcrIter.next();
						pcrSlope.shift(g);
					}
					else if (!pcrsClosed) {
						// need PCR data to resolve
						checkBufferOverflow();
						// The fill and drain stay queued until a later call, after more PCRs are
						// registered.
						return;
					}
				}

				satisfyDrainWithFill(drain, fill, pcrSlope);

				if (fill.byteCount() < 1)
					fills.removeFirst();

				if (drain.bytes < 1) {
					drains.removeFirst();
					drain = null;
				}
			}
		}

		// An empty drain queue at this point throws overflow, even when every fill was used.
		checkBufferOverflow();
	}
	private void satisfyDrainWithFill(Drain drain, FillBegin fill, PCRSlope pcrSlope) throws IOException, BufferingException {
		long bytes;
		double startPCR;
		double bytesPerSecond;

		// The whole payload is reported the first time it is used, while its offsets still equal
		// those of the fills2 entry at the front.
		if (null != this.srcMixer && !fills2.isEmpty() && fill.equals(fills2.getFirst())) {
			this.srcMixer.addFill(new VideoBufferMB.Flow(pcrSlope.pcrOfOffset(fill.firstOffset).asDouble(), fill.byteCount(), pcrSlope.bytesPerSecond()));
			fills2.removeFirst();
		}
		
		// fr and fs are the fill's rate and arrival time taken from the PCR slope; dr and ds are
		// the drain's rate and start.
		double fr = pcrSlope.bytesPerSecond();
		double fs = pcrSlope.pcrOfOffset(fill.firstOffset).asDouble();
		double dr = drain.bytesPerSecond;
		double ds = drain.startPCR;

		if (fs < ds) {
			if (dr >= fr) {
				double t = (ds*dr - fr*fs)/(dr - fr); // when [ds, dr] catches up to [fs, fr]
				// Bytes the fill has delivered by t; e.g. fs 0, fr 1000, ds 900 and dr 2000 give t
				// 1800 and 20 bytes, which the drain also reaches at 1800.
				bytes = (long) (fr * (t - fs)/90000);
				// Catch-up comes in under one byte, so the whole drain is sent at the fill's rate
				// from fs.
				if (bytes < 1) {
					bytesPerSecond = fr;
					bytes = drain.bytes;
					startPCR = fs;
				}
				else {
					bytesPerSecond = dr;
					bytes = Math.min(drain.bytes, bytes);
					startPCR = ds;
				}
			}
			else {
				// The drain is slower than arrival, so it runs whole at its own rate from ds.
				bytes = drain.bytes;
				bytesPerSecond = dr;
				startPCR = ds;
			}
			bytes = Math.min(fill.byteCount(), bytes);
		}
		else if (fs == ds) {
			bytesPerSecond = Math.min(fr, dr);
			bytes = Math.min(fill.byteCount(), drain.bytes);
			startPCR = fs;
		}
		else {
			if (dr < drainRate) { // previous step is beyond the asymptotic drainrate
				bytesPerSecond = Math.min(fr, drainRate);
				// Time for a transfer at bytesPerSecond from fs to reach the drain's schedule;
				// e.g. ds 0, fs 900, dr 1000, drainRate 2000 and fr 3000 give 900 ticks and 20
				// bytes.
				double time = ((fs-ds) * dr) / (bytesPerSecond - dr);
				bytes = (long) ((time * bytesPerSecond) / 90000);
				bytes = Math.min(bytes, Math.min(fill.byteCount(), drain.bytes));
			}
			else {
				bytesPerSecond = Math.min(fr, dr);
				bytes = Math.min(fill.byteCount(), drain.bytes);
			}
			// Bytes cannot leave before they arrive, so this case starts at fs.
			startPCR = fs;
		}
		// adjust the drain to represent what's left after this fill
		drain.adjust(startPCR, bytes, bytesPerSecond);

		// Sliced before fill.shift, so the slice holds the fill's leading bytes.
		dest.fill(startPCR, bytes, bytesPerSecond, new Subsequence(fill.buffer, 0, bytes));
		T = startPCR + bytes / bytesPerSecond * 90000;

		// adjust the fill to represent what's left after satisfying this drain
		fill.shift(bytes); // adjusts both the start offset and the buffer
	}
	public Drain drain() {
		if (drains.isEmpty())
			return null;
		return drains.getFirst();
	}
	public void checkBufferOverflow() throws BufferOverflowException {
		if (drains.isEmpty())
			throw new BufferOverflowException(Messages.getString("VideoBufferTB.4"), T);
	}
	public static class FillBegin {
		public long firstOffset;
		public final long finalOffset;
		public ByteSequence buffer;
		public FillBegin(long firstOffset, long finalOffset, ByteSequence buffer) {
			this.firstOffset = firstOffset;
			this.finalOffset = finalOffset;
			this.buffer = buffer;
			// The payload must hold exactly the bytes of the inclusive range.
			if (buffer.getLength() != byteCount())
				throw new IllegalArgumentException(finalOffset+"+1 - "+firstOffset+" != "+buffer.getLength());
		}
		public long byteCount() {
			return finalOffset + 1 - firstOffset;
		}
		public long getOffset() {
			return firstOffset;
		}
		public void shift(long bytes) {
			this.firstOffset += bytes;
			this.buffer = new ShiftedSequence(buffer, bytes);
		}
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof FillBegin))
				return false;
			FillBegin arg = (FillBegin) obj;
			// Equality compares only the two offsets and ignores the payload.
			return (firstOffset == arg.firstOffset) &&
			(finalOffset == arg.finalOffset);
		}
	}
	public static class Drain {
		public double startPCR;
		public long bytes;
		public final double bytesPerSecond;
		public Drain(double startPCR, long bytes, double bytesPerSecond) {
			this.startPCR = startPCR;
			this.bytes = bytes;
			this.bytesPerSecond = bytesPerSecond;
		}
		/**
		 * Returns null when bytes uses the whole drain; otherwise it returns the remainder,
		 * starting after the used part and keeping this drain's rate.
		 */
		public Drain adjusted(double startPCR, long bytes, double bytesPerSecond) {
			// cannot modify drain rate
			if (bytes == this.bytes)
				return null;
			return new Drain(startPCR + bytes / bytesPerSecond * 90000, this.bytes-bytes, this.bytesPerSecond);
		}
		/**
		 * Example: adjust(900, 20, 2000) sets the start to 900 + 20/2000*90000 = 1800 and takes 20
		 * bytes off.
		 */
		public void adjust(double startPCR, long bytes, double bytesPerSecond) {
			this.startPCR = startPCR + bytes / bytesPerSecond * 90000;  // see above -- a precondition should be that the drainRate cannot be modified
			this.bytes -= bytes;
		}
	}
}
