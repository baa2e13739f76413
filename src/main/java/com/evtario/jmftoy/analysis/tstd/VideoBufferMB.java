/*
 * Sits between TB and EB in the buffer chain. fill passes bytes through a PESBuffer, returning
 * header bytes to TB as discards and queuing payload as Fills. Drain requests from EB are queued
 * here and forwarded to TB. checkDrain pairs the oldest fill with the oldest drain and sends each
 * matched piece to EB at the slower of the two rates. Each piece starts no earlier than either
 * flow or the end of the previous transfer, which is kept in T. TB and EB must be set before data
 * flows.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.io.IOException;
import java.util.LinkedList;

public class VideoBufferMB implements FillAccepter, DrainAccepter {

	public DrainAccepter TB;
	public DTSFillAccepter EB;
	LinkedList<Fill> fills = new LinkedList<Fill>();
	LinkedList<Flow> drains = new LinkedList<Flow>();
	long outstandingPull = 0;
	public double pullRate;

	PESBuffer pesBuffer;
	
	double T = 0;

	public VideoBufferMB(int streamID) {
	   pesBuffer = new PESBuffer(streamID);
	}

	public void bootstrap(DrainAccepter tb, long bufferSize, double bytesPerSecond) throws IOException {
		this.TB = tb;
		this.outstandingPull = bufferSize;
		this.pullRate = bytesPerSecond;
		if (outstandingPull > 0)
			this.TB.drain(0, outstandingPull, this.pullRate);
	}
	public static void debug(String debug) {
	}

	public void fill(double startPCR, long bytes, double bytesPerSecond, ByteSequence buffer) throws IOException, BufferingException {
		debug("MB.fill(, "+bytes+", , )");
		pesBuffer.load(startPCR, bytes, bytesPerSecond, buffer);
		for ( PESBuffer.FillOrDiscard fill = null; null != (fill = pesBuffer.check());) {
			// Discarded header bytes use up TB's queued drains without ever reaching EB.
			if (fill.discarded > 0)
				TB.drainHeadersDontCount(fill.discarded, null);
			if (fill.bytes > 0)
				fills.add(fill);
			debug(fill.toString());
		}
		checkDrain();						
	}
	private void fill_(double startPCR, long bytes, double bytesPerSecond, TimeStamp dts, ByteSequence buffer) throws IOException, BufferingException {
		fills.add(new Fill(startPCR, bytes, bytesPerSecond, dts, buffer));
		checkDrain();
	}		
	public void fillD(double startPCR, int bytes, double bytesPerSecond) throws IOException, BufferingException {
		fill_(startPCR, bytes, bytesPerSecond, new TimeStamp(666L), new ByteArraySequence(new byte[bytes]));
	}
	public void drainHeadersDontCount(long bytes, Mixer mixer) {
		// MB takes no header discards; this always throws.
		throw new UnsupportedOperationException("fie!");
	}
	public void drain(double startPCR, long bytes, double bytesPerSecond) throws IOException {
		debug("MB.drain(, "+bytes+", )");
		// Kept here to pair with fills, and passed upstream so that TB will supply the bytes.
		drains.add(new Flow(startPCR, bytes, bytesPerSecond));
		TB.drain(startPCR, bytes, bytesPerSecond);
	}
	public void checkDrain() throws IOException, BufferingException {
		while (!drains.isEmpty() && !fills.isEmpty()) {
			Flow drain = drains.getFirst();
			while (drain != null) {
				if (fills.isEmpty())
					break;
				Fill fill = fills.getFirst();

				long bytes = Math.min(drain.bytes, fill.bytes);
				// Example: a drain of 1000 bytes from 0 at 2000 B/s, a fill of 400 bytes from 900
				// at 4000 B/s, and T 0. The 400 bytes go at 2000 B/s from 900. The drain shrinks
				// to 600 bytes starting at 0 + 400/2000*90000 = 18000, T becomes 18900, and the
				// fill is removed.
				double startPCR = Math.max(T, Math.max(drain.startPCR, fill.startPCR));
				double rate = Math.min (drain.bytesPerSecond, fill.bytesPerSecond);

				if (bytes < drain.bytes)
					drain.advance(bytes, rate); // will this push the drain start past T?
				else {
					drains.removeFirst();
					drain = null;
				}

				T = startPCR + bytes / rate * 90000;
				// Sliced before the fill advances, so the slice holds the first bytes not yet
				// sent.
				EB.fill(startPCR, bytes, rate, fill.dts,
						new Subsequence(fill.buffer,
								0,
								bytes));
				
				if (bytes < fill.bytes)
					fill.advance(bytes, rate);
				else
					fills.removeFirst();

			}
		}
	}

	/**
	 * A constant-rate byte transfer starting at startPCR in 90 kHz ticks; advance drops a leading
	 * part and moves the start by that part's duration at the given rate.
	 */
	public static class Flow {
		public double startPCR;
		public long bytes;
		public final double bytesPerSecond;
		public Flow(double startPCR, long bytes, double bytesPerSecond) {
			this.startPCR = startPCR;
			this.bytes = bytes;
			this.bytesPerSecond = bytesPerSecond;
		}
		public void advance(long byteDelta, double rate) {
			startPCR += byteDelta / rate * 90000;
			bytes -= byteDelta;
		}
	}
	public static class Flow2 {

		public TimeStamp.D startPCR; // start PCR of fill
		public int bytes; // byte count of fill

		public double bytesPerSecond;
		public Flow2(TimeStamp.D startPCR, int bytes, double bytesPerSecond) {
			this.startPCR = startPCR;
			this.bytes = bytes;
			this.bytesPerSecond = bytesPerSecond;
		}

		public TimeStamp.D endPCR() {
			double deltaSeconds = bytes/bytesPerSecond;
			return this.startPCR.plus(90000*deltaSeconds);
		}
		/**
		 * Bytes delivered by time t at this rate, with no clamping to zero or to bytes.
		 */
		public double bytesAt(TimeStamp.D t) {
			double delta = t.minus(startPCR).asSeconds();
			return delta * bytesPerSecond;
		}
		public boolean isImpulse() {
			return Double.isInfinite(bytesPerSecond);
		}

	}

	public static class Fill extends Flow {
		public ByteSequence buffer;
		public TimeStamp dts;

		public Fill(double startPCR, long bytes, double bytesPerSecond, TimeStamp dts, ByteSequence buffer) {
			super(startPCR, bytes, bytesPerSecond);
			this.buffer = buffer;
			this.dts = dts;
		}
		@Override
		public void advance(long byteDelta, double rate) {
			super.advance(byteDelta, rate);
			// Keeps the buffer starting at the first byte not yet handed on.
			this.buffer = new ShiftedSequence(buffer, byteDelta);
		}
	}
}
