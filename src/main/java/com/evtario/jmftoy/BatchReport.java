package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.AggregateTransportStats;
import com.evtario.jmftoy.analysis.CheckPTSDrift;
import com.evtario.jmftoy.analysis.MultiPidReport;
import com.evtario.jmftoy.analysis.MultiVideoReportCallback;
import com.evtario.jmftoy.analysis.PayloadPerPid;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.analysis.TransportContinuity;
import com.evtario.jmftoy.analysis.TransportRate;
import com.evtario.jmftoy.analysis.VODTransportStream;
import com.evtario.jmftoy.pi.ScanTransportPacketsAndReport;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Runs one pass over the transport packets of the file named first on the command line, feeding
 * each packet to the analysis callbacks registered on a ScanTransportPacketsAndReport. Output from
 * the rate, payload and continuity callbacks goes to roundFile, a PrintWriter over NullWriter. The
 * composite report and the shared diagSink write to standard output. The MultiPidReport and
 * AggregateTransportStats are shared by the scanner and several callbacks.
 */
public class BatchReport {
	public static void main(String[] argv) throws IOException {
		PrintWriter roundFile = new PrintWriter(new NullWriter());

		RandomAccessFile f = new RandomAccessFile(argv[0], "r");
		FileByteSequence buffer = new FileByteSequence(f, argv[0]);
		List packets = new TransportPacketList(null, buffer);

		MultiPidReport mpr;
		AggregateTransportStats ats;
		PrintWriter pw;

		mpr = new MultiPidReport();
		ats = new AggregateTransportStats();
		pw = new PrintWriter(System.out);

		ScanTransportPacketsAndReport scanner = new ScanTransportPacketsAndReport(packets, mpr, ats);

		TransportRate transportRate = new TransportRate(roundFile);
		scanner.compositeReportWriter = pw;
		CheckPTSDrift.DiagnosticWriterSink diagSink = new CheckPTSDrift.DiagnosticWriterSink(pw);

		scanner.addCallback( new VODTransportStream(diagSink, ats) );
		scanner.addCallback( transportRate );
		scanner.addCallback( new PayloadPerPid(roundFile, mpr, ats) ); 
		scanner.addCallback( new TransportContinuity(new CheckPTSDrift.DiagnosticWriterSink(roundFile), mpr) );

		// Built after transportRate because it takes that callback's sp field.
		MultiVideoReportCallback peDecider = new MultiVideoReportCallback(scanner, transportRate.sp, mpr, diagSink);
		scanner.addCallback( new ProgramAssociationAnalyzer(new ProgramDecider(mpr, peDecider, diagSink), diagSink) );
		// All callbacks are registered before run starts the pass.
		scanner.run();
	}
}
