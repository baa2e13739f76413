/*
 * Extends the packet scan so that, once every packet has been seen and postprocessed, it writes a
 * report for each PidReport in the MultiPidReport to compositeReportWriter. While the scan runs,
 * the build methods make per-PID and per-stream scanners, store them in the matching PidReport,
 * and may add text tabs through TabAppender. setSinks is meant to come before those builders,
 * because they read tabs and diagSink.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.GOPTimecodeList;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.analysis.AggregateTransportStats;
import com.evtario.jmftoy.analysis.CheckPTSDrift;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.analysis.DiagnosticsPanel;
import com.evtario.jmftoy.analysis.ElementaryPacketScanner;
import com.evtario.jmftoy.analysis.MultiPidReport;
import com.evtario.jmftoy.analysis.PCRSpanner;
import com.evtario.jmftoy.analysis.PTSRate;
import com.evtario.jmftoy.analysis.Picture2;
import com.evtario.jmftoy.analysis.PidReport;
import com.evtario.jmftoy.analysis.VideoPacketScanner;

import java.awt.Component;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JScrollPane;

/**
 * Does an MPEG-2 TS scan and is able to produce a full report after.
 */

public class ScanTransportPacketsAndReport extends ScanTransportPackets {
	/**
	 * Receives each new readout component under a tab label.
	 */
	public interface TabAppender {
		void addTab(String tabLabel, Component readout);
	}
	/**
	 * Used without a null check in runCompositeReport, so it must be assigned before the thread
	 * starts.
	 */
	public PrintWriter compositeReportWriter;
	public TabAppender tabs;
	DiagnosticSink diagSink;
	MultiPidReport mpr;
	AggregateTransportStats ats;

	public ScanTransportPacketsAndReport(List packets, MultiPidReport mpr,
			AggregateTransportStats ats) {
		// The one-argument super constructor also opens the progress window.
		super(packets);
		this.mpr = mpr;
		this.ats = ats;
	}

	public ElementaryPacketScanner[] buildPCRReports(int pid) {
		// The PTSRate is both stored in the PID's report and returned, so the report can read the
		// rate that the scan collects.
		PTSRate ptsRate = new PTSRate();
		PidReport pr = mpr.get(pid);
		pr.ptsRate = ptsRate;
		return new ElementaryPacketScanner[] { ptsRate };
	}

	public VideoPacketScanner[] buildVideoReports(final int pid, final int streamID,
			PCRSpanner pcrSpanner) {
		// With no TabAppender nothing is built for video, so setSinks must run first for any video
		// output.
		if (tabs == null) {
			return new VideoPacketScanner[] {};
		} else {
			JTextAreaWritable text2 = new JTextAreaWritable();
			tabs.addTab(MessageFormat.format(Messages.getString("ScanTransportPacketsAndReport.0"), new Object[] { pid, streamID }), //$NON-NLS-1$
					new JScrollPane(text2));
			PrintWriter pw2 = new PrintWriter(text2.getConduit());
			Picture2 picture2 = new Picture2(pw2, pcrSpanner);
			mpr.get(pid).getStream(streamID).pic = picture2;

			VideoPacketScanner gtl;
			DiagnosticSink pw;
			// Without a shared diagnostic sink, each video stream gets its own warnings tab;
			// otherwise the GOP timecode checker writes to the shared sink.
			if (diagSink == null) {
				JTextAreaWritable text = new JTextAreaWritable();
				tabs.addTab(MessageFormat.format("PID {0} stream {1} video warnings", new Object[] { pid, streamID }),
						new JScrollPane(text));
				pw = new CheckPTSDrift.DiagnosticWriterSink(new PrintWriter(text.getConduit()));
				gtl = new GOPTimecodeList.PerStream(pid, streamID, pw);
			} else {
				pw = diagSink;
				gtl = new GOPTimecodeList.PerStream(pid, streamID, pw);
			}
			return new VideoPacketScanner[] { picture2, gtl };
		}
	}

	public void runCompositeReport() {
		// Blocks until the aggregate stats have their data, then reports each PID in turn, with a
		// failing report printed and skipped.
		ats.waitForData();
		for (Iterator iter = mpr.iterator(); iter.hasNext();) {
			PidReport report = (PidReport) iter.next();
			try {
				report.go(compositeReportWriter, ats);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		compositeReportWriter.flush();
	}
	public void run() {
		// The composite report follows the scan and the postprocessing on this same thread.
		super.run();
		runCompositeReport();
	}


	public void setSinks(DiagnosticsPanel mpegReport, TabAppender tabAppender) {
		// The diagnostics panel serves as the shared DiagnosticSink for buildVideoReports.
		this.tabs = tabAppender;
		this.diagSink = mpegReport;
	}
}
