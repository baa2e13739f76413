/*
 * Checks an MPEG transport stream, PID by PID, for continuity-counter gaps and repeated payload
 * packets. The scan driver calls processTransportPacket once per packet. Two maps keyed by PID
 * hold the last counter value and the last packet seen for that PID, and each packet is compared
 * with them before it replaces them. Findings go to the DiagnosticSink and, when a MultiPidReport
 * is supplied, are also tallied per PID. main strips "-stdout" flags, takes the file from an
 * argument or a chooser dialog, and runs the scan on the calling thread.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.MPEGFileFilter;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class TransportContinuity implements TransportStreamScanner
{
	private DiagnosticSink					pw;
	private MultiPidReport			mpr;
	/**
	 * Last continuity counter seen for each PID. A PID has no entry until its first packet, so
	 * that first packet is never flagged.
	 */
	private Map<Integer, Integer>			pidCounter = new TreeMap<Integer, Integer>();
	/**
	 * Last packet seen for each PID, kept so the next packet on the PID can be tested as a
	 * duplicate of it.
	 */
	private Map<Integer, MPEGTransportPacket>	lastPIDpkt = new TreeMap<Integer, MPEGTransportPacket>();

	public TransportContinuity(DiagnosticSink pw, MultiPidReport mpr) {
		this.pw = pw;
		this.mpr = mpr;
	}
	
	/**
	 * With no report, discontinuities and duplicates are only sent to the sink.
	 */
	public TransportContinuity(DiagnosticSink pw) {
		this.pw = pw;
		mpr = null;
	}
	

	/**
	 * Garbage between packets is ignored and does not reset any PID's stored counter or packet.
	 */
	public void processGarbage(PacketInterpreter p)
	{

	}
	
	
	public void processTransportPacket(MPEGTransportPacket p, ScanTransportPackets s)
	{
		int pid = p.getPID();
		// Because this return comes first, null packets are also left out of duplicate tracking.
		if (pid == 0x1fff) {
			// null packet, continuity counter not meaningful
			return;
		}
		
		Integer O = pidCounter.get(pid);
		int N = p.decoder.getContinuityCounter();
		if (O != null) {
			// The low bit of adaptation_field_control is set when a payload is present (values 1
			// and 3), and only then must the counter advance. For example, O=15 with a payload
			// expects (15+1)&0xf = 0, while an adaptation-only packet (value 2) must repeat O.
			int adaptationAdj = p.decoder.getAdaptationFieldControl() & 1;
			if (((O.intValue() + adaptationAdj) & 0xf) != N) {
				// The detail line gives the packet's file offset and the failed comparison, e.g.
				// "@376 ; 5 != 3+1".
				pw.diagnostic(new DiagnosticSink.ErrorDiagnostic(
						MessageFormat.format("discontinuity in PID {0}", pid),
						MessageFormat.format("@{0} ; {1} != {2}+{3}",
								p.decoder.buffer.getTrueOffset(0L), N, O, adaptationAdj),
						p.index));
				if (null != mpr)
					mpr.get(pid).discontinuities++;
			}
		}
		// The counter is stored even after a discontinuity, so later packets are checked against
		// the new value and one gap is reported only once.
		pidCounter.put(pid, N);
		
		try {
			MPEGTransportPacket lastpkt = lastPIDpkt.get(pid);
			// Only packets that carry a payload are compared; duplicateOf decides what counts as a
			// repeat.
			if (lastpkt != null && 
				p.decoder.hasPayload() && 
				p.decoder.duplicateOf(lastpkt.decoder)) {
				pw.diagnostic(new DiagnosticSink.ErrorDiagnostic(
						MessageFormat.format("duplicate packet in PID {0}", pid),
						MessageFormat.format("pkt[{0}] ~ pkt[{1}]", lastpkt.index, p.index),
						p.index));
				if (null != mpr)
					mpr.get(pid).duplicates++;
			}
		} catch (Exception e) {
			// A failure in the duplicate test is printed and reported as a diagnostic, and the
			// packet is still stored below.
			e.printStackTrace();
			pw.diagnostic(new DiagnosticSink.ErrorDiagnostic(
					MessageFormat.format("error scanning packet in PID {0}", pid),
						e.getLocalizedMessage(),
						p.index));
		}
		
		// The packet is stored even when it was flagged, so each repeat in a run is compared with
		// the one just before it.
		lastPIDpkt.put(pid, p);
	}

	
	public void transportPostprocess()
	{
	}

	
	public static void main(String[] args) throws IOException
	{
		String arg0; 
		boolean doStdout = false;
		LinkedList<String> argv = new LinkedList<String>(Arrays.asList(args));
		// Any number of leading "-stdout" flags are consumed; the first other argument ends the
		// loop and is taken as the file name.
		for (;;) {
			if (argv.isEmpty()) break;
			arg0 = argv.getFirst();
			if (!"-stdout".equals(arg0))
				break;
			argv.removeFirst();
			doStdout = true;
		}
		
		String fname;
		if (argv.isEmpty()) {
			JFileChooser fc = new JFileChooser();
			fc.addChoosableFileFilter(new MPEGFileFilter());
			int rval = fc.showOpenDialog(new JFrame());

			if (JFileChooser.APPROVE_OPTION == rval) {
				fname = fc.getSelectedFile().getPath();
			} else {
				System.exit(0);
				// The throw after exit lets the compiler see that fname is definitely assigned on
				// the path below.
				throw new IllegalStateException("how did I get here?");
			}
		} else {
			fname = argv.removeFirst();
		}
		
		RandomAccessFile file = new RandomAccessFile(fname, "r");
		FileByteSequence buffer = new FileByteSequence(file, fname);
		DiagnosticSink pw;
		if (doStdout)
			pw = new CheckPTSDrift.DiagnosticWriterSink(new PrintWriter(System.out, true));
		else
			pw = DiagnosticsPanel.jigger("transport continuity");
		// Packets from the file feed a ScanTransportPackets, which calls back into this checker.
		List<PacketInterpreter.Numbered> packets = new TransportPacketList(null, buffer);
		ScanTransportPackets stp = new ScanTransportPackets(packets);
		Thread scanner = stp;
		TransportContinuity x = new TransportContinuity(pw);
		stp.addCallback(x);
		long start = System.currentTimeMillis();
		try {
			// run() is called directly rather than start(), so the scan executes on this thread
			// and the elapsed time below covers all of it.
			scanner.run();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		long elapsed = System.currentTimeMillis() - start;
		System.out.println(Util.elapsedTimeReport(file, elapsed));
	}

}
