/*
 * Scans transport packets, tracking PCRs across the whole stream and grouping statistics by PID.
 * Each packet goes first through pcrSpanner, then to a Gob for its PID, created the first time
 * that PID appears, along with a running packet number shared by all PIDs. Garbage only adds its
 * length to totalBytes. transportPostprocess prints the stream-wide PCR figures, stores them in
 * the shared AggregateTransportStats, then copies each Gob's statistics into the MultiPidReport
 * entry for its PID and prints the Gob's report, which reads its rates from those stored figures.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Build up higher statistics by organizing them per PID.
 */

public class PayloadPerPid implements TransportStreamScanner {
    private PrintWriter pw;
    public Map perPid;
    private final PCRSpanner pcrSpanner = new PCRSpanner();
    protected long totalBytes = 0;
    protected long packetCount = 0;
    private MultiPidReport mpr;
    private AggregateTransportStats ats;

    public PayloadPerPid (PrintWriter pw, MultiPidReport mpr, AggregateTransportStats ats) {
	// A TreeMap keyed by Integer PID makes transportPostprocess report PIDs in ascending order.
	this.perPid = new TreeMap();
	this.pw = pw;
	this.mpr = mpr;
	this.ats = ats;
    }

    public void processGarbage (PacketInterpreter p) {
	totalBytes += p.getLength();
    }

    public void processTransportPacket
	(MPEGTransportPacket pkt, ScanTransportPackets scanner)
    {
	try {
	    // A failing PCR check is printed and does not stop the packet being counted for its PID.
	    try {
		pcrSpanner.checkPCR(pkt);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    int pid = pkt.getPID();
	    Integer PID = new Integer(pid);
	    Gob g = (Gob)perPid.get(PID);
	    if (g == null) {
		perPid.put(PID, g = new Gob(pid));
	    }
	    g.analyze(pkt, packetCount);
	} finally {
	    // Incrementing in finally keeps packetCount advancing even when analysis throws, so packet
	    // numbers stay aligned with stream position.
	    ++packetCount;
	}
    }

    public void transportPostprocess () {
	pw.println("first PCR = " + pcrSpanner.firstPCR + " @" + pcrSpanner.firstPCROffset);
	pw.println("last PCR = " + pcrSpanner.lastPCR + " @" + pcrSpanner.lastPCROffset);
	pw.println("total bytes " + totalBytes);
	pw.println("bytes/PCR " + pcrSpanner.bytesPerPCR());
	pw.println(pcrSpanner.mBitsPerSecond() + "Mbits/s");

	// This has to precede the loop, because each Gob.report derives its Mbits/s from ats.
	ats.set(pcrSpanner, totalBytes);

	for (Iterator it = perPid.entrySet().iterator(); it.hasNext(); ) {
	    Map.Entry entry = (Map.Entry)it.next();
	    Gob g = (Gob)entry.getValue();
	    PidReport pidReport = mpr.get(g.PID);
	    pidReport.basicStats = g.basicStats;
	    pidReport.ths = g.ths;
	    pidReport.payloadBytes = new Long(g.payloadBytes);

	    pw.println();
	    g.report(pw, ats);
	}
    }

    public static class Gob {
	int PID;
	public long payloadBytes = 0;
	private BasicBlockStatistics basicStats = new BasicBlockStatistics();
	private TransportHeaderStats ths = new TransportHeaderStats();
	public Gob(int PID) {
	    this.PID = PID;
	}
	/**
	 * pktNum is the number of transport packets of any PID seen before this one, counting from
	 * zero.
	 */
	public void analyze (MPEGTransportPacket pkt, long pktNum) {
	    this.basicStats.note(pkt.decoder.buffer.getTrueOffset(0), pktNum, pkt.decoder.buffer.getLength());
	    this.ths.analyze(pkt);
	    // Only packets whose header signals a payload add to payloadBytes; adaptation-field-only
	    // packets count toward basicStats but not here.
	    if (pkt.decoder.hasPayload()) {
		this.payloadBytes += pkt.getPayloadLength();
	    }
	}
	public void report (PrintWriter pw, AggregateTransportStats ats) {
	    NumberFormat nf = NumberFormat.getNumberInstance();
	    nf.setMaximumFractionDigits(4);
	    pw.println("PID " + this.PID);
	    pw.println(this.payloadBytes + " bytes of payload  : " + nf.format(Util.megaBitRate(ats, this.payloadBytes)) + "Mbits/s");
	    this.basicStats.bsReport(pw, ats, ats.megabitsPerSecond, false);
	}
    }
}
