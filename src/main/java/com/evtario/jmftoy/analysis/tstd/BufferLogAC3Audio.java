/*
 * Splits an AC-3 elementary stream, held in the shared PES buffer, into access units for the
 * buffer log's scanner. Positions come in two forms: "real" offsets into the buffer, which include
 * cut-out PES header bytes, and "fake" indices into the PESCutoutBuffer view that skips them.
 * getOffsetPreCutOut maps fake to real, and findFakePos searches for the reverse.
 * getNextAccessUnit converts the real start to a fake index, hunts for a sync word, decodes the
 * frame length there, and maps the frame's last byte back to a real offset, so each unit's size
 * counts the header bytes it spans.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ac3.SyncInfoDecoder;
import com.evtario.jmftoy.pi.ac3.AC3SyncFrame;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class BufferLogAC3Audio extends BufferLogPES {

	public BufferLogAC3Audio(BufferLog.GraphTarget gTarget) {
		super(gTarget);
	}

	@Override
	public BufferLogPES.AbstractAccessUnit getNextAccessUnit(long startPos) {
		PESCutoutBuffer w = new PESCutoutBuffer(buffer, PUSIMarkers);
		long scan = startPos;

		try {
			// The scanner hands over a real offset, but the cut-out view needs the fake index
			// holding that byte; EOF means no payload byte reaches that far yet, so no unit can be
			// built.
			scan = findFakePos(w, startPos);
		} catch (EOFException ex) {
			return null;
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}

		while(w.hasByteAt(scan)) {
			long delta = AC3SyncFrame.find0xb77(new ShiftedSequence(w, scan));
			long idx = scan + delta;
			
			debugPrint("audio header @" + idx);

			try {
				SyncInfoDecoder sfd = new SyncInfoDecoder(new ShiftedSequence(w, idx));
				long last;
				try {
					// Last payload byte of the frame in fake coordinates; if the data stops short
					// of it, the last available byte is used instead, so a truncated frame still
					// yields a unit.
					long pseudoLast = idx + sfd.getFrameLength() - 1;
					if(w.hasByteAt(pseudoLast))
						last = w.getOffsetPreCutOut(pseudoLast);
					else
						last = w.getOffsetPreCutOut(w.getLength() - 1);
				} catch (IOException ex) {
					// Both branches only map an index that hasByteAt has just confirmed.
					throw new UndeclaredThrowableException(ex, "inconceivable");
				}

				// Size in real bytes from startPos through the frame's last byte inclusive, hence
				// the +1.
				return new AC3AccessUnit(sfd, (int)(last + 1 - startPos));
			} catch(DecodeException ex) {
				ex.printStackTrace();
				// On a decode failure the search restarts one byte past the previous scan start.
				scan++;
			}
		}

		return null;
	}

	/**
	 * Interpolation search for the fake index whose real offset equals realPos, treating the
	 * mapping as increasing; it returns 0 when realPos is at or before the first payload byte. An
	 * overshooting candidate bounds the range from above and starts an inner loop that steps by
	 * the remaining gap or re-interpolates. An undershooting one raises the lower bound and
	 * extrapolates one past the line through both known points. When the bounds close to adjacent
	 * indices without an exact match, the upper one is returned, which is the first payload byte
	 * after realPos.
	 */
	public static long findFakePos(PESCutoutBuffer w, long realPos) throws IOException {
		long minFake = 0;
		long minReal = w.getOffsetPreCutOut(0);
			debugLogFindFakePos(realPos, minFake, minReal, null);
		if(minReal >= realPos)
			return minFake;
		// First guess assumes about half the real bytes are payload; if that index is past the
		// data, the last index is used.
		long candidateFake = realPos/2 + 1;
		if(!(w.hasByteAt(candidateFake)))
			candidateFake = w.getLength() - 1;
		// A single payload byte lies before realPos, so the data ends before it.
		if(candidateFake == minFake)
			throw new EOFException();

		for(;;) {
			long realOff = w.getOffsetPreCutOut(candidateFake);

			long delta = realPos - realOff;
			debugLogFindFakePos(realPos, candidateFake, realOff, delta);

			if(delta == 0)
				return candidateFake;
			else if(delta < 0) {
				long maxFake = candidateFake;
				long maxReal = realOff;

				long nextCandidate = extrapolate(realPos, minFake, minReal, maxFake, maxReal);

				for(;;) {

					// Interpolation truncates toward the lower bound, which is already known to be
					// too low, so the candidate is nudged up; if that reaches the upper bound, no
					// index maps exactly to realPos.
					if(nextCandidate == minFake) {
						nextCandidate++;
						if(nextCandidate == maxFake)
							return maxFake;
					}

					long realOff2 = w.getOffsetPreCutOut(nextCandidate);

					delta = realPos - realOff2;
					debugLogFindFakePos(realPos, nextCandidate, realOff2, delta);

					if(realOff2 == realPos)
						return nextCandidate;

					if(realOff2 < realPos) {
						minFake = nextCandidate;
						minReal = realOff2;
						// Stepping by the remaining real gap is tried first, but only while the
						// result stays inside the bracket; otherwise the bracket is
						// re-interpolated.
						if(nextCandidate + delta < maxFake)
							nextCandidate += delta;
						else
							nextCandidate = extrapolate(realPos, minFake, minReal, maxFake, maxReal);
					} else { 
						maxFake = nextCandidate;
						maxReal = realOff2;
						if(nextCandidate + delta > minFake)
							nextCandidate += delta;
						else
							nextCandidate = extrapolate(realPos, minFake, minReal, maxFake, maxReal);
					}
				}
			}

			long nextCandidate = 1 + extrapolate(realPos, minFake, minReal, candidateFake, realOff);

			minFake = candidateFake;
			minReal = realOff;

			candidateFake = nextCandidate;

		}
	}

	/**
	 * Linear interpolation mapping a real offset x to a fake index along the line through (minX,
	 * minY) and (maxX, maxY), with integer division truncating. Example: points (real 10, fake 0)
	 * and (real 210, fake 100) with x = 110 give 100*100/200 + 0 = 50. Equal real offsets would
	 * divide by zero, so they throw instead.
	 */
	public static long extrapolate(long x, long minY, long minX, long maxY, long maxX) {
		if(maxX == minX) {
			throw new ArithmeticException("WTF, mate?");
		}

		return ((maxY - minY)*(x - minX))/(maxX - minX) + minY;
	}

	public static void debugLogFindFakePos(long realPos, long candidateFake, long realAtCandidate, Long deltaOrNull) {
	}

	public static long findFakePos2(PESCutoutBuffer w, long realPos) throws IOException {
		long x = realPos*9/10;

		while(true) {
			if(w.hasByteAt(x)) {
				long realOff = w.getOffsetPreCutOut(x);
				long delta = realPos - realOff;

				System.out.println("findFakePos(, " + realPos + ") ;  Q(" + x + ") = " + realOff + " ; \u0394 = " + (delta));

				if(delta == 0)
					return x;
				else if(delta > 0 &&
						!(w.hasByteAt(x+1)))
					return x + 1;
				else if(delta < 0 && x <= 0)
					return 0;

				x += delta;
				if(x < 0) x = 0;
			} else {
				if(x == 0) return 0;

				System.out.println(x + " overshot");
				x = w.getLength() - 1;
				if(x < 0) return 0;
			}
		}
	}

	/**
	 * Holds the unit's size in real bytes and its duration, taken from the sync info's frame
	 * period.
	 */
	public static class AC3AccessUnit implements BufferLogPES.AbstractAccessUnit {
		protected final int frameLength;
		protected final double PCRs;

		public AC3AccessUnit(SyncInfoDecoder sfd, int frameLength) throws DecodeException {
			this.frameLength = frameLength;
			this.PCRs = sfd.framePeriod();
		}

		@Override
		public long bytesToRemove() {
			return frameLength;
		}

		@Override
		public double accessUnitPCRs() {
			return PCRs;
		}
	}
}
