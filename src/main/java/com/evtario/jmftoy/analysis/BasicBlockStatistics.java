package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.Util;

import java.io.PrintWriter;
import java.text.NumberFormat;

/**
 * used to collect basic PID statistics
 */
public class BasicBlockStatistics {
	/**
	 * how many times was the PID seen?
	 */
	public long count;
	/**
	 * the PAT, PMT, PCR section must appear once every 250 ms.
	 * What's the max interval seen between two packets from this PID?
	 */
	public long maximumSpacing = -1L;
	/**
	 * The number of the later packet of the widest or narrowest pair. Both spacings stay -1 until
	 * a second note.
	 */
	public long pktNumAtMaxSpacing;
	public long minimumSpacing = -1L;
	public long pktNumAtMinSpacing;
	/**
	 * total number of bytes noted for this PID
	 */
	public long meBytes;
	/**
	 * sum of the intervals between consecutive packets
	 */
	public long otherBytes;
	
	/**
	 * position in the file at which the first packet
	 * appeared
	 */
	public long firstSeenPosition;
	/**
	 * zero-based index of the packet at which the first
	 * packet appeared
	 */
	public long firstSeenPkt;
	
	/**
	 * position in the file at which the last packet
	 * appeared
	 */
	public long lastSeenPosition;
	/**
	 * zero-based index of the packet at which the last packet
	 * appeared
	 */
	public long lastSeenPkt;
	
	/**
	 * position of the most recently noted packet
	 */
	private long lastBegin;

	public BasicBlockStatistics() {}
	
	/**
	 * Intervals run from the start of one noted packet to the start of the next, so length only
	 * adds to meBytes. The first call sets the first-seen fields instead of any spacing.
	 */
	public void note(long position, long pktNum, long length) {
		/*
		 * The inter-notification intervals supplied need not
		 * be of uniform length; for this purpose, it doesn't matter
		 */
		if(count > 0) {
			long interval = position - lastBegin;

			// Since -1 means unset, the first interval always takes the slot. Notes at 0, 1880 and
			// 2256 give min 376, max 1880 and otherBytes 2256.
			if(minimumSpacing < 0 || interval < minimumSpacing) {
				minimumSpacing = interval;
				pktNumAtMinSpacing = pktNum;
			}

			if(maximumSpacing < 0 || interval > maximumSpacing) {
				maximumSpacing = interval;
				pktNumAtMaxSpacing = pktNum;
			}
			// The intervals add up so that otherBytes always equals lastSeenPosition minus
			// firstSeenPosition.
			otherBytes += interval;
		} else {
			firstSeenPkt = pktNum;
			firstSeenPosition = position;
		}
		lastSeenPkt = pktNum;
		lastSeenPosition = position;
		meBytes += length;
		lastBegin = position;
		++count;
	}
	
	/**
	 * A null ats leaves out the total-bytes and bit-rate line.
	 */
	public void bsReport(PrintWriter pw, AggregateTransportStats ats, double megabitsPerSecond, boolean isPATorPMT) {
		NumberFormat nf4 = NumberFormat.getNumberInstance();
		nf4.setMaximumFractionDigits(4);
		NumberFormat nf0 = NumberFormat.getNumberInstance();
		nf0.setMaximumFractionDigits(0);

		/*
		 * Inter-packet interval requirement:
		 * IPI < 250 ms for PAT, PMT, PCR PID
		 */
		
		if(ats != null) {
			pw.println(this.meBytes
					+ " bytes total" //$NON-NLS-1$
					+ " : " //$NON-NLS-1$
					+ nf4.format(Util.megaBitRate(megabitsPerSecond, ats.totalBytes, this.meBytes))
					+ "Mbits/s"); //$NON-NLS-1$
		}
		pw.println(this.count
				+ " packets"); //$NON-NLS-1$
		
		// Packet indices are kept zero-based and printed one-based.
		pw.println("first packet is #" //$NON-NLS-1$
				+ (this.firstSeenPkt + 1)
				+ " @" + nf0.format(this.firstSeenPosition)); //$NON-NLS-1$
		
		// With fewer than two notes, no interval exists and both spacings are still -1.
		if(this.count > 1) {
			pw.println("last packet is #" //$NON-NLS-1$
					+ (this.lastSeenPkt + 1)
					+ " @" + nf0.format(this.lastSeenPosition)); //$NON-NLS-1$
			// Divides by the number of intervals, not packets: notes at 0, 1880 and 2256 average
			// 2256 / 2 = 1128 bytes.
			final double avgSpacing = this.otherBytes / (this.count - 1.);
			pw.println("average packet interval : " //$NON-NLS-1$
					+ nf0.format(avgSpacing) + " bytes" //$NON-NLS-1$
					+ " ; " //$NON-NLS-1$
					+ nf4.format(Util.seconds(avgSpacing,megabitsPerSecond) * 1000.)
					+ " ms"); //$NON-NLS-1$
			pw.println("minimum packet interval : " //$NON-NLS-1$
					+ nf0.format(this.minimumSpacing) + " bytes" //$NON-NLS-1$
					+ " ; " //$NON-NLS-1$
					+ nf4.format(Util.seconds(this.minimumSpacing,megabitsPerSecond) * 1000.)
					+ " ms" //$NON-NLS-1$
					+ " ; " //$NON-NLS-1$
					+ "at #" + this.pktNumAtMinSpacing); //$NON-NLS-1$
			final double maxSpacingSeconds = Util.seconds(this.maximumSpacing,megabitsPerSecond);
			// With exactly two notes, the one interval is both minimum and maximum, so the maximum
			// is printed only from three notes on.
			if(this.count > 2) {
				pw.println("maximum packet interval : " //$NON-NLS-1$
						+ nf0.format(this.maximumSpacing) + " bytes" //$NON-NLS-1$
						+ " ; " //$NON-NLS-1$
						+ nf4.format(maxSpacingSeconds * 1000.)
						+ " ms" //$NON-NLS-1$
						+ " ; " //$NON-NLS-1$
						+ "at #" + this.pktNumAtMaxSpacing); //$NON-NLS-1$
			}
			// The 250 ms warning uses the maximum even when that line was not printed.
			if (isPATorPMT && maxSpacingSeconds > .250) {
				pw.println("Warning: PAT and PMT must appear at least once every 250ms, spotted gap of " //$NON-NLS-1$
					+ nf4.format(maxSpacingSeconds*1000.)
					+ "ms"); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * @param pw
	 * @param tr target bit rate, in megabits per second
	 */
	public void reportVOD(DiagnosticSink pw, double tr) {
		/*
		 * PAT AND PMT have a maximum inter-packet interval of
		 * 250 ms.
		 */
		
		NumberFormat nf4 = NumberFormat.getNumberInstance();
		nf4.setMaximumFractionDigits(4);
		// Unlike bsReport, this does not look at count before checking the maximum spacing.
		final double maxSpacingSeconds = Util.seconds(this.maximumSpacing,tr);
		if (maxSpacingSeconds > .250) {
			pw.diagnostic(new DiagnosticSink.ErrorDiagnostic("Warning: PAT and PMT must appear at least once every 250ms", //$NON-NLS-1$
					"spotted gap of " //$NON-NLS-1$
					+ nf4.format(maxSpacingSeconds*1000.)
					+ "ms",null)); //$NON-NLS-1$
		}
	}
}
