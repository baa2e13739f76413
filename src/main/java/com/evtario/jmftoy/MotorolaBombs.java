/*
 * Scans a transport stream file named on the command line for Motorola landmine conditions and
 * zero-length adaptation fields, then prints the landmine report and the elapsed time. A leading
 * -stdout flag sends diagnostics and the report to standard output; otherwise both go to a text
 * area shown in a diagnostics panel. Both analyzers are registered as callbacks on one
 * ScanTransportPackets pass, so the report can only be written after scanner.run returns.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.CheckPTSDrift;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.analysis.DiagnosticsPanel;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MotorolaBombs {

	private MotorolaBombs() {
		throw new UnsupportedOperationException(
				"this is a utility class, you dolt."); //$NON-NLS-1$
	}

	public static void main(String[] args) throws IOException {
		ArrayList argv = new ArrayList(Arrays.asList(args));
		boolean stdout = false;

		// With no arguments argv.get(0) throws IndexOutOfBoundsException; the flag is only
		// recognised as the first argument.
		if ("-stdout".equals(argv.get(0))) { //$NON-NLS-1$
			argv.remove(0);
			stdout = true;
		}

		String fname = (String) argv.get(0);
		RandomAccessFile f = new RandomAccessFile(fname, "r"); //$NON-NLS-1$
		ByteSequence buffer = new FileByteSequence(f, fname);
		List packets = new TransportPacketList(null, buffer);

		ScanTransportPackets scanner = new ScanTransportPackets(packets);

		PrintWriter pw;
		DiagnosticSink diagnosticSink;

		if (stdout) {
			pw = new PrintWriter(System.out);
			diagnosticSink = new CheckPTSDrift.DiagnosticWriterSink(pw);
		} else {
			JTextAreaWritable taw = new JTextAreaWritable(25, 80);

			pw = new PrintWriter(taw.getConduit());

			diagnosticSink = DiagnosticsPanel.jigger(
					"VOD transport stream", taw.panelFor());
		}

		FindMotorolaLandmine landmine = new FindMotorolaLandmine(
				diagnosticSink);

		scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, landmine, null), null));
		scanner.addCallback(new Spot0LengthAdaptations(diagnosticSink));

		Util.Timer t = new Util.Timer();

		scanner.run();

		long elapsed = t.elapsed();

		landmine.report(pw);
		pw.println(Util.elapsedTimeReport(packets, elapsed));
		// Closing pw flushes the report; in stdout mode this also closes System.out.
		pw.close();
	}
}
