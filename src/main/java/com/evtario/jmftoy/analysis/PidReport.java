/*
 * Holds everything gathered about one PID; other analyzers fill in the public fields, and any of
 * them may stay null or zero. go prints one section per filled-in item in a fixed order, separated
 * by dashed lines, while goVOD sends only the VOD diagnostics to a DiagnosticSink. getStream
 * lazily creates per-stream-ID records, which go reports in ascending stream ID after the PTS
 * rate.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.pi.ProgramElement;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Collected statistics and analyzers for a single PID, with their report.
 */

public class PidReport
{
	public final int PID;
	public Integer program;
	public Integer PMTforProgram;
	public Integer PCRforProgram;
	public Integer streamType;
	public BasicBlockStatistics basicStats;
	public Long payloadBytes;
	public TransportHeaderStats ths;
	public PESStats pesStats;
	public PTSRate ptsRate;
	public long discontinuities;
	public long duplicates;
	/**
	 * Keyed by Integer stream ID, so go reports the streams in ascending order.
	 */
	public TreeMap perStream = new TreeMap();
	public PIDAnalyzer pidAnalyzer;
	public ProgramAssociationAnalyzer paAnalyzer;
	public ConditionalAccessAnalyzer caAnalyzer;
	public ProgramMapAnalyzer pmAnalyzer;

	public PidReport (int PID)
	{
		this.PID = PID;
	}

	// ISO13818 table 2-3
	public static String ISO13818Table2_3 (int pid)
	{
		// Returns null for any PID not listed here, so go prints no label line for it.
		switch (pid) {
		case 0:
			return "Program Association Table";
		case 1:
			return "Conditional Access Table";
		case 2:
			return "Transport Stream Description Table";
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 15:
			return "reserved";
		case 8191:
			return "null stream";
		default:
			return null;
		}
	}

	public void go(PrintWriter pw, AggregateTransportStats ats)
	{
		pw.println("PID " + this.PID);
		String label = ISO13818Table2_3(PID);
		if (label != null) {
			pw.println(label);
		}
		pw.println("------");
		// A PID already described as a program's PMT or PCR PID is not also reported as a plain
		// member of that program.
		boolean mentionedProgram = false;
		if (this.PMTforProgram != null) {
			pw.println("Program Map Table for program " + this.PMTforProgram);
			mentionedProgram = true;
		}
		if (this.PCRforProgram != null) {
			pw.println("PCR PID for program " + this.PCRforProgram);
			mentionedProgram = true;
		}
		if ((!mentionedProgram) && (this.program != null)) {
			pw.println("member of program " + this.program);
		}
		if (this.streamType != null) {
			pw.println("stream type : "
					+ ProgramElement.interpretStreamType(this.streamType
							.intValue()));
		}

		NumberFormat nf4 = NumberFormat.getNumberInstance();
		nf4.setMaximumFractionDigits(4);
		// The separator is printed only when at least one of the two items below will follow it.
		if ((this.payloadBytes != null) || (this.basicStats != null)) {
			pw.println("------");
		}
		if (this.payloadBytes != null) {
			pw.println(this.payloadBytes + " bytes of payload  : "
					+ nf4.format(Util.megaBitRate(ats, this.payloadBytes.longValue()))
					+ "Mbits/s");
		}
		if (this.basicStats != null) {
			// The final argument is true for PID 0 and for PMT PIDs, false for all others.
			this.basicStats.bsReport(pw, ats, ats.megabitsPerSecond,
					(this.PID == 0) || (this.PMTforProgram != null));
		}
		if (this.pidAnalyzer != null) {
			// The analyzer is told whether this PID carries the PCR of some program.
			this.pidAnalyzer.report(pw, this.PCRforProgram != null);
		}
		if (this.ths != null) {
			pw.println("------");
			this.ths.report(pw);
		}
		// Duplicate and continuity counters appear only when nonzero.
		if (this.duplicates > 0L) {
			pw.println(this.duplicates + " duplicate packets");
		}
		if (this.discontinuities > 0L) {
			pw.println(this.discontinuities + " continuity counter errors");
		}
		if (this.pesStats != null) {
			pw.println("------");
			this.pesStats.report(pw);
		}
		if (this.ptsRate != null) {
			pw.println("------");
			this.ptsRate.report(pw);
		}
		for (Iterator iter = this.perStream.values().iterator(); iter.hasNext();) {
			PerStream ps = (PerStream) iter.next();
			ps.report(pw);
		}
		if (this.paAnalyzer != null) {
			pw.println("------");
			this.paAnalyzer.report(pw);
		}
		if (this.caAnalyzer != null) {
			pw.println("------");
			this.caAnalyzer.report(pw);
		}
		if (this.pmAnalyzer != null) {
			pw.println("------");
			this.pmAnalyzer.report(pw);
		}
		pw.println("------");
		pw.println();
	}

	/**
	 * Report Video-On-Demand compliance diagnostics for this PID.
	 */
	public void goVOD(DiagnosticSink pw, AggregateTransportStats ats, boolean needPCR)
	{
		if (this.basicStats != null) {
			this.basicStats.reportVOD(pw, ats.megabitsPerSecond);
		}
		if (this.pidAnalyzer != null) {
			// Unlike go, goVOD takes the PCR requirement from its caller instead of from
			// PCRforProgram.
			this.pidAnalyzer.reportVOD(pw, needPCR);
		}
		if (this.discontinuities > 0L) {
			pw.diagnostic
					(new DiagnosticSink.ErrorDiagnostic(
							this.discontinuities
									+ " continuity counter errors", null));
		}
	}

	public PerStream getStream (int streamID)
	{
		// The entry is created on the first request, so repeated calls with the same ID share one
		// PerStream.
		Integer sid = new Integer(streamID);
		PerStream rval = (PerStream) this.perStream.get(sid);
		if (rval == null) {
			this.perStream.put(sid, rval = new PerStream(streamID));
		}
		return rval;
	}

	public static class PerStream
	{
		public final int streamID;
		public Picture2 pic;

		public PerStream (int streamID)
		{
			this.streamID = streamID;
		}

		public void report (PrintWriter pw)
		{
			pw.println("-------");
			pw.println("Stream " + this.streamID);
			// The stream header is printed even when no picture analysis was attached.
			if (this.pic != null)
				this.pic.report(pw);
		}
	}
}
