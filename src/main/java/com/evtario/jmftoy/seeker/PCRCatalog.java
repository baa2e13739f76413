package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.analysis.PCRGob;
import com.evtario.jmftoy.analysis.tstd.PCRSlope;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the PCR runs found so far in known, sorted by PCR and assumed not to overlap, so that
 * binary search over them works. The list is filled lazily, starting from offset 0.
 */
public class PCRCatalog {
	public static boolean logging = false;


	protected final TransportPacketBag bag;
	protected final int PCR_PID;
	protected List<PCRString> known;


	public PCRCatalog(TransportPacketBag bag, int PCR_PID) {
		this.bag = bag;
		this.PCR_PID = PCR_PID;
		known = new ArrayList<PCRString>();
	}


	/**
	 * With binary search, get finely accurate estimate of offset from a PCR.
	 */
	public long getOffsetOfPCR(TimeStamp.D pcr) {
		if (known.isEmpty())
			bootstrap();

		// bootstrap leaves at least two PCRs in the first string, so extrapolating from its first
		// two gobs is possible here.
		if (pcr.lt(firstPCR().toD()))
			return known.get(0).extrapolateBefore(pcr);

		while (true) {
			TimeStamp.F lastPCRSoFar = lastPCRSoFar();
			if (pcr.gt(lastPCRSoFar.toD())) { // at this point, we don't have the precise PCR value yet; maybe have tried nothing so far.
				if (lastString().getExhausted()) {
					// Found nothing. End of file. Hail mary guess from slope.
					return extrapolateBeyondLast(pcr);
				}
				// A target within one second of the last known PCR is reached by scanning forward.
				// Anything farther triggers a jump to a guessed offset.
				TimeStamp.D preroll = pcr.minus(TimeStamp.D.fromSeconds(1.0));
				if (preroll.le(lastPCRSoFar.toD())) {
					// Extend existing string
					debugPrint("extending existing string");
					PCRString x=lastString();
					return extendToWrap(pcr, x);
				}
				// 1 second before desired PCR lies far beyond end of file or past end of known territory.
				// Two cases both handled by looking up speculative offset at preroll.
				long guess = roundDown188(Math.min(extrapolateBeyondLast(preroll), bag.getStreamLength()-1));
				// A jump that lands no farther than the last string reaches, as after a jump that fell
				// a few ticks short of the preroll, would find the same PCR again: scan forward instead.
				if (guess < lastString().getCursorAfter())
					return extendToWrap(pcr, lastString());
				debugPrint("searching for "+preroll+" at "+guess);
				PCRString x = new PCRString(guess);
				x.expand(bag, PCR_PID);
				// Nothing was found after the guess, so scan backwards instead. If that also finds
				// no PCR, the string stays empty and addToKnown throws.
				if (x.getExhausted()) {
					debugPrint("overshoot");
					x.expandBefore(bag, PCR_PID);
					debugPrint("reversed");
					addToKnown(x);
					// The new string is now lastString, so the next pass measures the target
					// against it.
					continue;
				}
				debugPrint("found a new PCR out there");
				addToKnown(x);
				continue;
			}

			// we have enough info to interpolate
			// Find what interval in known best encompasses pcr.
			// Note that pcr may fail to be encompassed by an existing string if there is a missing PCR.

			int idx = Collections.binarySearch(known, pcr, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					return ((PCRString) o1).compareTo((TimeStamp.D) o2);
				}
			});

			if (idx >= 0)
				return known.get(idx).interpolate(pcr); // easy case

			// slower case: pcr lies between two known strings.

			int insertionPoint = -idx - 1; // after where new string should go...
			PCRString before = known.get(insertionPoint - 1);
			PCRString after = known.get(insertionPoint);
			// The slope across the gap, from the end of one string to the start of the next, gives
			// the guessed offset.
			PCRSlope slope = new PCRSlope(before.lastGob(), after.firstGob());
			long guess = slope.offsetOfPCR(pcr);
			PCRString probeString = new PCRString(guess);
			probeString.expand(bag,PCR_PID);
			// If the first PCR found is already past pcr, step back one PCR; otherwise take one
			// more forward. Either way the new string gets two gobs that bracket or approach pcr.
			if (probeString.firstPCR().toD().gt(pcr)) {
				probeString.expandBefore(bag, PCR_PID);
			} else {
				probeString.expand(bag,PCR_PID);
			}
			// Inserting at the insertion point keeps known sorted. When pcr is still uncovered,
			// the loop repeats and the gap narrows.
			addToKnown(insertionPoint, probeString);

			if (probeString.encompassesPCR(pcr))
				return probeString.interpolate(pcr);
			// Note that now, the known PCR string fails to encompass the pcr of interest.
		}
	}

	/**
	 * Empty strings are refused because firstPCR and lastPCR throw on them.
	 */
	protected void addToKnown(PCRString x) {
		if (x.run.isEmpty())
			throw new IllegalArgumentException("empty PCR string");

		known.add(x);
	}

	/**
	 * Unlike the append form, this form does not check for emptiness. The caller must pick an
	 * index that keeps the order.
	 */
	protected void addToKnown(int idx, PCRString x) {
		known.add(idx,x);
	}
	/**
	 * Assumes pcr lies beyond the end of the file (or beyond last known PCR)
	 */
	protected long extrapolateBeyondLast(TimeStamp.D pcr) {
		PCRString lastString = lastString();
		if (lastString.canInterpolate())
			return lastString.extrapolateAfter(pcr);

		// the last string can't interpolate.  Use slope of last two.
		PCRString otherString = known.get(known.size() - 2);
		PCRGob gobA = otherString.lastGob();
		PCRGob gobB = lastString.lastGob();
		return new PCRSlope(gobA, gobB).offsetOfPCR(pcr);
	}

	/**
	 * Assumes x is the string most recently added to {@link #known}.  Assumes pcr follows the last PCR so far.
	 */
	protected long extendToWrap(TimeStamp.D pcr, PCRString x) {
		while (true) {
			if (x.encompassesPCR(pcr))
				return x.interpolate(pcr);

			// x does not encompass desired PCR

			// Assume start of string is ok.  Get more PCRs until you get
			// past the wrap point.
			if (x.getExhausted()) {
				// expandBefore may still leave a single gob, in which case extrapolateAfter throws
				// IllegalStateException.
				if (! x.canInterpolate())
					x.expandBefore(bag, PCR_PID); // go backwards to find two PCRs, if possible.
				return x.extrapolateAfter(pcr);
			}
			x.expand(bag, PCR_PID);
		}
	}

	public static long roundDown188(long x) {
		return 188 * (x / 188);
	}

	private TimeStamp.F lastPCRSoFar() {
		return lastString().lastPCR();
	}

	protected PCRString lastString() {
		return known.get(known.size() - 1);
	}

	public TimeStamp.F firstPCR() {
		if (known.isEmpty())
			bootstrap();
		return known.get(0).firstPCR();
	}




	/**
	 * The first string is added even when it has fewer than two PCRs. After the exception, known
	 * is non-empty and bootstrap is not retried.
	 */
	protected void bootstrap() {
		PCRString first = new PCRString(0);
		while (first.size() < 2 && !first.getExhausted()) {
			first.expand(bag, PCR_PID);
		}
		addToKnown(first);
		if (first.size() < 2)
			throw new IllegalStateException("too few PCRs in file");
	}




	private static void debugPrint(String string) {
		if (logging)
			System.out.println(string);
	}

	public long getStreamLength() {
		return bag.getStreamLength();
	}

	/**
	 * This class holds a run of one or more PCRs representing a linear scan.
	 * Its purpose is to be ordered relative to other runs of PCRs within a
	 * stream, and to extrapolate or interpolate offsets where necessary until
	 * it can grow or be merged with another run. The {@link #compareTo} method
	 * assumes that PCR runs do not overlap.
	 * 
	 */
	public static class PCRString {

		public List<PCRGob> run = new ArrayList<PCRGob>();
		protected long cursorAfter; // if seeking in bag for PCR, go after here
		protected long cursorFirst;
		protected boolean exhausted = false;
		public PCRString(long initialOffset) {
			this.cursorAfter = initialOffset;
			this.cursorFirst = initialOffset;
		}

		public void add(TransportPacketAdaptationDecoder adaptation) {
			run.add(new PCRGob(adaptation.getTruePCROffset(),adaptation.getProgramClockReference()));
		}
		
		public void addFirst(TransportPacketAdaptationDecoder adaptation) {
			run.add(0,new PCRGob(adaptation.getTruePCROffset(),adaptation.getProgramClockReference()));
		}

		public int size() {
			return this.run.size();
		}



		public TimeStamp.F firstPCR() {
			if (this.run.isEmpty())
				throw new IllegalStateException("no PCRs in this string");
			return firstGob().PCR; 
		}

		public long extrapolateBefore(TimeStamp.D pcr) {
			if (! canInterpolate())
				throw new IllegalStateException("too few PCRs in this string");
			PCRSlope slope = new PCRSlope(this.run.get(0),this.run.get(1));
			return slope.offsetOfPCR(pcr);
		}


		public long getCursorAfter() {
			return this.cursorAfter;
		}

		/**
		 * Go to bag looking for more transport packet adaptation decoders with PCRs of
		 * the given PID, advancing {@link #cursorAfter} beyond the last successfully
		 * processed packet. Exhausted if no more adaptation packets with PCRs from
		 * the given PID found.
		 */
		public void expand(TransportPacketBag bag, int pid) {
			int count=0;
			Iterator<MPEGTransportPacketDecoder> iter = bag.iteratorStartingAt(this.cursorAfter);
			while (iter.hasNext()) {
				MPEGTransportPacketDecoder pkt = iter.next();
				count ++;
				// Advanced past every packet examined, matching or not, so the next call starts
				// after the packet that held the PCR.
				this.cursorAfter = 1 + pkt.buffer.getTrueOffset(pkt.buffer.getLength()-1);

				if (pid != pkt.getPID() || !pkt.hasAdaptation())
					continue;

				try {
					TransportPacketAdaptationDecoder adaptation = pkt.getAdaptation();
					if (! adaptation.getPCRFlag())
						continue;
					add(adaptation);
					debugPrint("found PCR in packet "+count);
					return; // we found exactly one PCR to add to this string.
				} catch (Exception e) {
					e.printStackTrace();
					System.err.println("malfunction interpreting packet at offset "+pkt.buffer.getTrueOffset(0));
				}
			}
			// Only the forward scan sets exhausted; expandBefore never does.
			this.exhausted = true;
		}
		
		public void expandBefore(TransportPacketBag bag, int pid) {
			// Starts one 188-byte packet before cursorFirst. At the start of the stream the call
			// does nothing.
			long o0 = this.cursorFirst - 188;
			if (o0 < 0)
				return;
			Iterator<MPEGTransportPacketDecoder> iter = bag.backwardsStartingAt(o0).iterator();
			int count=0;
			while (iter.hasNext()) {
				MPEGTransportPacketDecoder pkt = iter.next();
				count ++;
				this.cursorFirst = pkt.buffer.getTrueOffset(0);

				if (pid != pkt.getPID() || !pkt.hasAdaptation())
					continue;

				try {
					TransportPacketAdaptationDecoder adaptation = pkt.getAdaptation();
					if (! adaptation.getPCRFlag())
						continue;
					addFirst(adaptation);
					debugPrint("found PCR in packet -"+count);
					return; // we found exactly one PCR to add to this string.
				} catch (IOException e) {
					e.printStackTrace();
				} catch (DecodeException e) {
					e.printStackTrace();
				}
			}
			// Once the start is reached, further backward calls return immediately.
			this.cursorFirst = 0;
		}

		public boolean getExhausted() {
			return this.exhausted;
		}

		public TimeStamp.F lastPCR() {
			if (this.run.isEmpty())
				throw new IllegalStateException("no PCRs in this string");
			return lastGob().PCR;
		}

		public PCRGob firstGob() {
			return this.run.get(0);
		}

		public PCRGob lastGob() {
			return this.run.get(this.run.size()-1);
		}

		public long extrapolateAfter(TimeStamp.D pcr) {
			int sz = this.run.size();
			if ( sz < 2)
				throw new IllegalStateException("too few PCRs in this string");

			PCRSlope slope = new PCRSlope(this.run.get(sz-2),this.run.get(sz-1));
			return slope.offsetOfPCR(pcr);
		}

		public boolean encompassesPCR(TimeStamp.D pcr) {
			return pcr.ge(firstGob().PCR.toD()) && pcr.le(lastGob().PCR.toD());
		}

		public long interpolate(TimeStamp.D pcr) {
			int idx = gobAtOrAfter(pcr);
			// Clamped so that a pcr equal to the first PCR uses the slope of the first two gobs.
			// Callers keep pcr within the string, so idx never reaches size.
			if (idx<1)
				idx=1;
			PCRGob g1 = this.run.get(idx-1);
			PCRGob g2 = this.run.get(idx);
			PCRSlope slope = new PCRSlope(g1,g2);
			return slope.offsetOfPCR(pcr);
		}


		/**
		 * Key method for determining how to use a PCR string.  If we are seeking
		 * offset for pcr in the interval beginning with return index, use the slope
		 * between return index and return index - 1.
		 * 
		 * <br> ...returns the first index that has a PCR equal to or after desired.
		 */
		public int gobAtOrAfter(TimeStamp.D pcr) {
			if (! canInterpolate())
				throw new IllegalStateException("too few PCRs in this string");

			int idx = Collections.binarySearch(this.run, pcr, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					return ((PCRGob) o1).PCR.toD().compareTo((TimeStamp.D) o2);
				}});
			if (idx<0)
				idx = -idx - 1;
			return idx;
		}

		public boolean canInterpolate() {
			return this.run.size() > 1;
		}

		/**
		 * The sign is the string's position relative to pcr: positive when the whole string lies
		 * after pcr.
		 */
		public int compareTo(TimeStamp.D pcr) {
			if (pcr.lt(firstPCR().toD()))
				return 1;
			if (pcr.gt(lastPCR().toD()))
				return -1;
			return 0;
		}
	

	}
}
