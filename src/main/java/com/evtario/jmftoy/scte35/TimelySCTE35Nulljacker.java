package com.evtario.jmftoy.scte35;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.analysis.PCRGob;
import com.evtario.jmftoy.analysis.tstd.PCRSlope;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.decoders.scte35.SpliceInfoSectionDecoder;
import com.evtario.jmftoy.decoders.scte35.SpliceInsertCommandDecoder;
import com.evtario.jmftoy.decoders.scte35.TimeSignalDecoder;
import com.evtario.jmftoy.seeker.AvailEdit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TimelySCTE35Nulljacker {
	/** input stream of MPTs */
	protected Iterator<MPEGTransportPacketDecoder> iter;
	/** SCTE 35 PID to insert into */
	protected final int SCTE35_PID;
    /** video elementary stream PID */
	protected final int PES_PID;
    /** PCR PID: required for SCTE 35 timing */
	protected final int PCR_PID;
	/** precision of scheduling */
	protected final double secondsSlop;
	/** pre-roll for each timebase */
	protected final double[] secondsBefore;
	/** maximum lookahead window */
	protected final TimeStamp.D windowSize;
	/** cache of recent PCR values */
	protected List<PCRGob> PCRs = new ArrayList<PCRGob>();
	/** cache of NULL packets, some of which can be replaced by SCTE 35 */
	protected List<MPEGTransportPacketDecoder> nullPacketCache =
		new ArrayList<MPEGTransportPacketDecoder>();
	/** 
	 * Sliding window onto the stream of PCRs. 
	 */
	protected List<PCRGob> pcrs = new ArrayList<PCRGob>();
	/** sorted list of SCTE 35 work still to do */
	protected List<SpliceAndTime> work = new ArrayList<SpliceAndTime>();
	protected int continuityCounter = 2;
	/** empty descriptor array */
	public static final ByteSequence[] NO_DESCRIPTORS = new ByteSequence[0];

	public TimelySCTE35Nulljacker(
		Iterator<MPEGTransportPacketDecoder> iter,
		final int SCTE35_PID, final int PES_PID, final int PCR_PID,
		double secondsSlop,
		double... secondsBefore
	) {
		super();
		this.iter = iter;
		this.SCTE35_PID = SCTE35_PID;
        this.PES_PID = PES_PID;
        this.PCR_PID = PCR_PID;
		this.secondsSlop = secondsSlop;
		this.secondsBefore = secondsBefore;
		// The window spans the slop plus the longest pre-roll, e.g. slop 0.5 s and pre-rolls 2 s
		// and 4 s give 4.5 s. max() reads a[0], so at least one pre-roll is required.
		this.windowSize = TimeStamp.D.fromSeconds(secondsSlop + max(secondsBefore));
	}
	
	public static void debugPrint(String msg) {
	}

	public static double max(double[] a) {
		double rval = a[0];
		for(int i = 1; i < a.length; ++i) {
			if (a[i] > rval) {
				rval = a[i];
			}
		}
		return rval;
	}

	/**
	 * Starting at current iterator position, scan until we find the requested access unit.
	 * @param target Presentation time stamp (on the video) to find
     * @return Offset of the first Transport Packet containing that access unit.
	 */
	protected long offsetOfAccessUnit(TimeStamp target) {
		debugPrint("target PTS=" + target + ", searching for access unit");
		while(iter.hasNext()) {
			MPEGTransportPacketDecoder pkt = iter.next();
			try {
				if (8191 == pkt.getPID()) { // NULL packet PID
					nullPacketCache.add(pkt);
					continue;
				}
				try {
					if ((PES_PID == pkt.getPID()) &&
					    pkt.getPayloadUnitStartIndicator() &&
						pkt.hasPayload()) {
						ElementaryPacketDecoder
							pes = new ElementaryPacketDecoder(pkt.getPayloadBuffer(),true);
						if (pes.hasPTS()) {
							TimeStamp pts = pes.getPTS();
							final long rval = pes.buffer.getTrueOffset(0);
							debugPrint("access unit: PTS=" + pts + " ; offset = " + rval);
							if (pts.ge(target)) {
								debugPrint("that is the one we want");
								return rval;								
							}
						}
					}
				} catch (DecodeException e) {
					e.printStackTrace();
				}
				// The packet that matches the target returns before this call, so a PCR in that
				// packet is not recorded.
				maybeExtractPCR(pkt);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		throw new IllegalStateException("reached end of file without finding access unit for time=" + target);
	}

	/**
	 * Record the PCR carried by the given packet, if it has one on the PCR PID.
	 * @param pkt Transport packet to inspect.
	 */
	protected void maybeExtractPCR(MPEGTransportPacketDecoder pkt) throws IOException {
		try {
			if (PCR_PID == pkt.getPID() && pkt.hasAdaptation()) {
				TransportPacketAdaptationDecoder adaptation = pkt.getAdaptation();
				addPCR(adaptation);
			}
		} catch (DecodeException e) {
			e.printStackTrace();
		}
	}

	public void insert(SpliceInfoSectionDecoder dec) throws IOException, DecodeException {
		TimeStamp target = timeFor(dec);
		long offsetOfAccessUnit = offsetOfAccessUnit(target);
		// Interpolation needs two PCRs. If the stream ends first, PCRForOffset fails on
		// pcrs.get(1).
		while(pcrs.size() < 2 && iter.hasNext()) {
			maybeExtractPCR(iter.next()); // pick up first two PCRs after access unit
		}
		TimeStamp.D pcrOfAccessUnit = PCRForOffset(offsetOfAccessUnit);
		for(double preroll : secondsBefore) {
			// One work item per pre-roll. For example, an access unit at PCR 100 s with pre-rolls
			// 2 s and 4 s queues items at 98 s and 96 s.
			TimeStamp.D tm = pcrOfAccessUnit.minus(TimeStamp.D.fromSeconds(preroll));
			addWork(dec, tm);
		}
	}

	/**
	 * Add work to the queue, at the correct location sorted by time.
	 * @param dec
	 * @param tm
	 */
	protected void addWork(SpliceInfoSectionDecoder dec, TimeStamp.D tm) {
		// Collections.binarySearch passes the list element first and the key second, which is what
		// these casts rely on.
		int ins = Collections.binarySearch(work, tm, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				SpliceAndTime x = (SpliceAndTime) o1;
				TimeStamp.D y = (TimeStamp.D) o2;
				return x.when.compareTo(y);
			}
		});
		// When the time is absent, this turns the result into the insertion point so work stays
		// sorted. When times are equal, the new item goes in front of whichever match the search
		// found.
		if (ins < 0) {
			ins = -ins - 1;
		}
		work.add(ins, new SpliceAndTime(dec, tm));
	}

	protected TimeStamp.D PCRForOffset(long offsetOfAccessUnit) {
		return interpolatorForOffset(offsetOfAccessUnit).pcrOfOffsetD(offsetOfAccessUnit);
	}

	protected PCRSlope interpolatorForOffset(long offset) {
		// Picks the latest PCR pair whose first PCR is at or before the offset. Offsets before
		// pcrs[1] fall through to the first pair, and offsets past the last PCR use the last pair,
		// both by extrapolation.
		for(int i = pcrs.size()-2 ; i > 0 ; --i) {
			if (pcrs.get(i).getOffset() <= offset) {
				return new PCRSlope(pcrs.get(i), pcrs.get(i+1));
			}
		}
		return new PCRSlope(pcrs.get(0),pcrs.get(1));
	}

	protected void addPCR(TransportPacketAdaptationDecoder adaptation) {
		if (adaptation.getPCRFlag()) {
			TimeStamp.F pcr = adaptation.getProgramClockReference();
			pcrs.add(new PCRGob(adaptation.getTruePCROffset(), pcr));
			maybeFlushWork(pcr);
		}
	}

	private void maybeFlushWork(TimeStamp.F pcr) {
		// An item is placed only once the stream has run a full window past its time, so the NULLs
		// around it are already cached.
		TimeStamp.D horizon = pcr.toD().minus(windowSize);
		while(!work.isEmpty()) {
			SpliceAndTime x = work.get(0);
			if (x.when.lt(horizon)) {
				// The next item's time minus the slop caps this item's slot, so the two stay in
				// order and apart. The last item is capped by the horizon instead.
				final TimeStamp.D backstop = (work.size() > 1)
						? work.get(1).when.minus(TimeStamp.D.fromSeconds(secondsSlop))
						: horizon;
				placeWork(x, backstop);
				work.remove(0);
			} else {
				break;
			}
		}
		discardOldNulls(horizon);
	}

	/**
	 * Dump remaining stored work into whatever spots remain.
	 */
	public void flush() {
		while(!work.isEmpty()) {
			SpliceAndTime x = work.get(0);
			final TimeStamp.D backstop = (work.size() > 1)
					? work.get(1).when.minus(TimeStamp.D.fromSeconds(secondsSlop))
					: null;
			placeWork(x, backstop);
			work.remove(0);
		}
	}

	private void discardOldNulls(TimeStamp.D horizon) {
		int toDiscard = howManyCandidatesBefore(horizon);
		if (toDiscard > 0) {
			nullPacketCache.subList(0, toDiscard).clear();
			debugPrint("throwing away " + toDiscard + " old NULLs");
		}
	}

	/**
	 * Find the best spot for the given SCTE 35 work item.
	 * @param x Work item to place.
	 * @param backstop Time before which the chosen NULL packet must lie.
	 */
	protected void placeWork(SpliceAndTime x, TimeStamp.D backstop) {
		// At least the first cached NULL is always offered, even if it lies at or after the
		// backstop. An empty cache makes indexOfMininmumSeparation throw.
		int candidateLength = Math.max(1,howManyCandidatesBefore(backstop));
		int idx = indexOfMininmumSeparation(nullPacketCache.subList(0, candidateLength));
		try {
			ByteSequence replacement = SegmentationNulljack.transportPacketFor(x.dec, SCTE35_PID, continuityCounter++);
			AbstractByteSequence.overwrite(nullPacketCache.get(idx).buffer, replacement);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Dropping this slot and every earlier NULL keeps later items from landing before this
		// one.
		nullPacketCache.subList(0, idx+1).clear(); // discard this and all earlier candidates
	}

	/**
	 * Pick the candidate whose neighbours lie closest together in the stream;
	 * the first and last candidates are skipped when there are at least three.
	 * @param pkts Candidate NULL packets
	 * @return index of the chosen candidate
	 */
	public static int indexOfMininmumSeparation(List<MPEGTransportPacketDecoder> pkts) {
		if (pkts.isEmpty()) {
			throw new IllegalArgumentException("empty packet list");
		}
		// With one or two candidates, the last one is taken.
		if (pkts.size() < 3) {
			return pkts.size()-1;
		}
		int rval = 1; // no sense picking the very first one
		// Spread is the byte distance between the two neighbours. For offsets 0, 188, 376, 2000,
		// candidate 1 spans 376 and candidate 2 spans 1812, so candidate 1 wins. On a tie the
		// earlier candidate is kept.
		long minimumSpread = pkts.get(rval+1).buffer.getTrueOffset(0) - pkts.get(rval-1).buffer.getTrueOffset(0);
		for(int i = 2; i+1 < pkts.size() ; ++i) {
			long spread = pkts.get(i+1).buffer.getTrueOffset(0) - pkts.get(i-1).buffer.getTrueOffset(0);
			if (spread < minimumSpread) {
				rval = i;
				minimumSpread = spread;
			}
		}
		return rval;
	}

	/**
	 * Count the cached NULL packets that lie before the given point in time,
	 * keeping back the safety net.
	 * @param backstop Insertions intended at this time and later; null for no limit.
	 * @return number of leading NULL packet cache entries that are candidates.
	 */
	protected int howManyCandidatesBefore(TimeStamp.D backstop) {
		if (null == backstop) {
			// This can be zero or negative; placeWork raises it to at least 1.
			return nullPacketCache.size() - nullSafetyNet();
		}
		// Without two PCRs no NULL can be given a time.
		if (pcrs.size() < 2) {
			return 0;
		}
		int candidateLength = 0;
		// The cache is in stream order, so counting stops at the first NULL not before the
		// backstop. It also always leaves nullSafetyNet() entries behind.
		while((nullPacketCache.size()-candidateLength) > nullSafetyNet()) {
			MPEGTransportPacketDecoder a = nullPacketCache.get(candidateLength);
			final long o1 = a.buffer.getTrueOffset(0);
			TimeStamp.D pcr = PCRForOffset(o1);
			if (pcr.lt(backstop)) {
				++candidateLength;
			} else {
				break;
			}
		}
		return candidateLength;
	}
	
	/**
	 * How many NULLs we need to keep.
	 * @return NULLs to keep in hand
	 */
	public int nullSafetyNet() {
		// One NULL is kept per queued item plus one per pre-roll.
		return work.size() + secondsBefore.length;
	}
	
	/**
	 * Find the appropriate presentation time stamp for the given message
	 *  decoded from the start of a message.
	 * Handles splice_insert() and time_signal() commands.
	 * @param dec SCTE 35 message
	 * @return 33-bit time stamp <b>without</b> extension
	 * @throws DecodeException 
	 */
	public static TimeStamp timeFor(SpliceInfoSectionDecoder dec) throws DecodeException {
		if (dec.spliceCommand instanceof SpliceInsertCommandDecoder) {
			SpliceInsertCommandDecoder ins = (SpliceInsertCommandDecoder) dec.spliceCommand;
			return ins.timeDecoder.getPTSTime();
		}
		if (dec.spliceCommand instanceof TimeSignalDecoder) {
			TimeSignalDecoder tm = (TimeSignalDecoder) dec.spliceCommand;
			// A time_signal() with no time cannot be scheduled.
			if (!tm.getTimeSpecifiedFlag()) {
				throw new IllegalArgumentException("time_signal() lacks time");
			}
			return tm.getPTSTime();
		}
		throw new IllegalArgumentException("I only know how to extract the time for splice_insert() commands");
	}

	/**
	 * Convert a sequence of avails into SCTE 35 splice insert messages
	 * @param edits Avails to convert
	 * @param autoReturn are out-of-network periods finite or not?
	 * @return SCTE 35 start/end events <b>in chronological order</b>
	 */
	public static List<SpliceInfoSectionDecoder> asSpliceInfo(
		List<AvailEdit> edits, boolean autoReturn) {
		ArrayList<SpliceInfoSectionDecoder> rval = new ArrayList<SpliceInfoSectionDecoder>(2*edits.size());
		int eventId = 1;
		int availNum = 1;
		for(AvailEdit avail : edits) {
			try {
				TimeStamp alpha = avail.in;
				// A skipped avail still advances availNum, since the continue runs the finally
				// block.
				if (null == alpha) {
					continue;
				}
				// Without an out point the duration is zero.
				TimeStamp beta = (avail.out == null) ? avail.in : avail.out;
				TimeStamp duration = new TimeStamp(beta.minus(alpha));
				int uniqueProgramId = UPIDforAvail(avail);
				ByteSequence splice_insert = SpliceInsertCommandDecoder.fabricate(
					eventId,true,alpha,uniqueProgramId,availNum,edits.size(),
					duration,autoReturn
				);
				ByteSequence buf = SpliceInfoSectionDecoder.fabricate(new TimeStamp(0), 5, splice_insert, NO_DESCRIPTORS);
				rval.add(new SpliceInfoSectionDecoder(buf));
				++eventId;
				// With auto-return, one message carries the duration. Otherwise a second message
				// at the out point, with no duration, ends the avail, and each message gets its
				// own eventId.
				if (!autoReturn) {
					splice_insert = SpliceInsertCommandDecoder.fabricate(
						eventId,false,beta,uniqueProgramId,availNum,edits.size(),
						null,false
					);
					buf = SpliceInfoSectionDecoder.fabricate(
						new TimeStamp(0), 5, splice_insert, NO_DESCRIPTORS);
					rval.add(new SpliceInfoSectionDecoder(buf));
					++eventId;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				++availNum;
			}
		}
		return rval;
	}

	public static int UPIDforAvail(AvailEdit avail) {
		int uniqueProgramId = 0;
		try {
			// A non-numeric id yields 0.
			uniqueProgramId = Integer.parseInt(avail.id);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return uniqueProgramId;
	}

	/** SCTE 35 message and time to insert it */
	public static class SpliceAndTime {
		public final SpliceInfoSectionDecoder dec;
		public final TimeStamp.D when;

		public SpliceAndTime(SpliceInfoSectionDecoder dec, TimeStamp.D when) {
			this.dec = dec;
			this.when = when;
		}
	}

}
