/*
 * Fits each PES packet's PTS, and separately its DTS, against the byte offset where it was read,
 * keeping every sample both in a running least-squares fit and in a list for a second pass.
 * analyze calls preprocess, then processElementaryPacket for each PESPacket from the iterator,
 * skipping other objects, then postprocess. report finishes each fit and prints a bit rate from
 * the slope, how far the samples stray from the fitted line, and the largest byte gap between
 * samples. A DTS is recorded only for packets that also carry a PTS.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Fits PTS and DTS timestamps against their byte offsets and reports
 * the resulting rate, jitter and biggest interval.
 */

public class PTSRate implements ElementaryPacketScanner {
    /**
     * The list repeats the samples given to lsfP so that report can measure each one against the
     * finished line.
     */
    protected ArrayList ptSs = new ArrayList();
    protected LeastSquaresFit lsfP = new LeastSquaresFit();
    protected ArrayList dtSs = new ArrayList();
    protected LeastSquaresFit lsfD = new LeastSquaresFit();

    public void analyze (Iterator packets) {
	preprocess();
	while (packets.hasNext()) {
	    Object o = packets.next();
	    if (!(o instanceof PESPacket)) {
		continue;
	    }
	    PESPacket pkt = (PESPacket)o;
	    processElementaryPacket(pkt);
	}
	postprocess();
    }

    public void preprocess () {
    }

    public void processElementaryPacket(PESPacket pkt) {
	if (! pkt.decoder.hasPTS()) {
	    return;
	}
	// A DecodeException prints a stack trace and drops the rest of the packet; a PTS already added
	// before a failing DTS read stays in the fit.
	try {
	    long x = pkt.decoder.getPTSOffset();
	    TimeStamp y = pkt.decoder.getPTS();
	    lsfP.add(x, y);
	    ptSs.add(new TSGob(x, y));
	    if (pkt.decoder.hasDTS()) {
		x = pkt.decoder.getDTSOffset();
		y = pkt.decoder.getDTS();
		lsfD.add(x, y);
		dtSs.add(new TSGob(x, y));
	    }
	} catch (DecodeException e) {
	    e.printStackTrace();
	}
    }

    public void processElementaryGarbage(PacketInterpreter.Numbered pkt) {
    }

    public void postprocess () {
    }

    public void report (PrintWriter pw) {
	report(pw, ptSs, lsfP, "PTS");
	report(pw, dtSs, lsfD, "DTS");
    }

    private static void report (PrintWriter pw, ArrayList<TSGob> timestamps, LeastSquaresFit lsf, String label) {
	pw.println();
	if (lsf.count <= 0) {
	    pw.println("no " + label + " data");
	    return;
	}
	// A single sample cannot define a slope, so the fit is not finished and only a message is
	// printed.
	if (lsf.count <= 1) {
	    pw.println("only one PCR");
	} else {
	    lsf.finish();
	    pw.println(" y_" + label + " = " + lsf.intercept + " + " + lsf.slope + " x_OFF");
	    // The slope is 90 kHz ticks per byte, so 90000/slope is bytes per second; a slope of 0.045
	    // gives 2,000,000 bytes/s, printed as 16 Mbits/sec.
	    double byteRate = 90000.0/lsf.slope;
	    NumberFormat nf = NumberFormat.getNumberInstance();
	    nf.setGroupingUsed(true);
	    nf.setMaximumFractionDigits(3);
	    pw.println(nf.format(8.0*byteRate/1e6) + " Mbits/sec");
	    // deviation of each timestamp from the fitted line, and the spacing between them
	    MinMaxInterval mmi = new MinMaxInterval();
	    // Starting min and max at zero means the printed jitter range always includes zero, even
	    // if every sample lies on one side of the line.
	    double min = 0.0;
	    double max = 0.0;
	    for (TSGob pcrgob : timestamps) {
		// Deviation is fitted minus actual, in 90 kHz ticks; dividing by 90000 below turns it into
		// seconds.
		double deviation = lsf.interpolateRhino(pcrgob.byteOffset).minus(pcrgob.timestamp);
		min = Math.min(deviation, min);
		max = Math.max(deviation, max);
		mmi.note(pcrgob.byteOffset);
	    }
	    nf.setMaximumFractionDigits(4);
	    pw.println("jitter : " + nf.format(min/90000.0) + " .. " + nf.format(max/90000.0) + " seconds");
	    // The largest byte interval is converted to seconds with the fitted rate; 376,000 bytes at
	    // 2,000,000 bytes/s is 0.188 seconds.
	    pw.println("biggest interval between " + label + "s: " + mmi.interval.max + " bytes = " + nf.format(mmi.interval.max/byteRate) + " seconds");
	}
    }

    /**
     * Pairs one timestamp with the byte offset it was read at.
     */
    public static class TSGob {
	public long byteOffset;
	public TimeStamp timestamp;

	public TSGob(long offset, TimeStamp PTS) {
	    this.byteOffset = offset;
	    this.timestamp = PTS;
	}
    }
}
