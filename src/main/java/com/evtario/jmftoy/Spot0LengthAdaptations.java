/*
 * Scans a transport stream file for adaptation fields that consist only of their length byte,
 * sending one warning per such packet to a DiagnosticSink and counting them. main attaches one
 * instance straight to ScanTransportPackets, runs the scan, and then prints the count and the
 * timing. processTransportPacket is the only callback that does any work.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.CheckPTSDrift;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.analysis.DiagnosticsPanel;
import com.evtario.jmftoy.analysis.TransportStreamScanner;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Warns about every transport packet whose adaptation field has adaptation_field_length 0, i.e.
 * an adaptation field that is only its length byte (legal, but one of the Motorola "bombs").
 */
public class Spot0LengthAdaptations implements TransportStreamScanner {
	/**
	 * Receives a warning for each flagged packet, tagged with the packet's index.
	 */
	protected final DiagnosticSink sink;

	/** packets flagged so far */
	private long count = 0;

	public Spot0LengthAdaptations(DiagnosticSink sink) {
		this.sink = sink;
	}

	public void processTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets s) {
		// A packet whose adaptation field can't be decoded is printed and skipped.
		try {
			TransportPacketAdaptationDecoder adaptation = pkt.decoder.getAdaptation();
			// Null when the packet has no adaptation field; only a field that is present and has
			// length 0 counts.
			if (adaptation != null && 0 == adaptation.getAdaptationFieldLength()) {
				count++;
				sink.diagnostic(new DiagnosticSink.WarningDiagnostic(
						"P" + pkt.getPID() + ": 0-length adaptation", Long.valueOf(pkt.getIndex()))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processGarbage(PacketInterpreter g) {
	}

	public void transportPostprocess() {
	}

	public static void main(String[] args) throws IOException {
		ArrayList<String> argv = new ArrayList<String>(Arrays.asList(args));
		boolean stdout = false;

		// "-stdout" is recognised only as the first argument; at least a file name is required.
		if ("-stdout".equals(argv.get(0))) { //$NON-NLS-1$
			argv.remove(0);
			stdout = true;
		}

		String fname = argv.get(0);
		RandomAccessFile f = new RandomAccessFile(fname, "r"); //$NON-NLS-1$
		ByteSequence buffer = new FileByteSequence(f, fname);
		List packets = new TransportPacketList(null, buffer);

		ScanTransportPackets scanner = new ScanTransportPackets(packets);

		PrintWriter pw;
		DiagnosticSink diagnosticSink;

		// With -stdout everything goes to System.out; otherwise the warnings go to a diagnostics
		// panel and the summary to a text area below it.
		if (stdout) {
			pw = new PrintWriter(System.out);
			diagnosticSink = new CheckPTSDrift.DiagnosticWriterSink(pw);
		} else {
			JTextAreaWritable taw = new JTextAreaWritable(25, 80);
			pw = new PrintWriter(taw.getConduit());
			diagnosticSink = DiagnosticsPanel.jigger("0-length adaptations", taw.panelFor()); //$NON-NLS-1$
		}

		Spot0LengthAdaptations x = new Spot0LengthAdaptations(diagnosticSink);
		// Registered directly, with no program analysis, so every transport packet is checked
		// whatever its PID.
		scanner.addCallback(x);

		Util.Timer t = new Util.Timer();
		// Scans to the end of the file before the count is printed.
		scanner.run();
		long elapsed = t.elapsed();

		// count is private but readable here because main belongs to the same class.
		pw.println(x.count + " transport packets with a 0-length adaptation field"); //$NON-NLS-1$
		pw.println(Util.elapsedTimeReport(packets, elapsed));
		pw.close();
	}
}
