/*
 * Scans transport packets directly, logging every PCR and the PTS at the start of each PES packet
 * on PIDs 481 to 500. It keeps the lowest and highest PTS per PID for a closing summary. Unlike
 * PTSCatalog, it parses the PES header from a single packet's payload, with no assembly across
 * packets. main reads options, runs the scan on the calling thread and prints the summary to the
 * same writer.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A demo app which catalogs PTS in a transport stream.
 *
 * Prints info to a JTextArea, or to stdout with -stdout.
 */
public class PTSCatalog2 implements TransportStreamScanner {

	// receives "[tag]\t[time]\t[packet index]\n" for each PCR and PTS found; null for no per-packet output
	private PrintWriter verboseWriter;

	private TreeMap<Integer, TimeStamp> firstPerPID;
	private TreeMap<Integer, TimeStamp> lastPerPID;

	public PTSCatalog2(PrintWriter verboseWriter) {
		this.verboseWriter = verboseWriter;
		this.firstPerPID = new TreeMap<>();
		this.lastPerPID = new TreeMap<>();
	}

	public void processGarbage(PacketInterpreter pi) {
	}

	public void processTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner) {

		// PCRs are checked on every packet before the filters below, so they are logged for any
		// PID.
		try {
			TransportPacketAdaptationDecoder a = pkt.decoder.getAdaptation();
			if (null != a && a.getPCRFlag()) {
				TimeStamp.F pcr = a.getProgramClockReference();
				logTimeStamp("PCR", pcr.toString(), pkt.index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		// Only the first packet of a PES packet carries its header, so other packets hold no PTS.
		if (!pkt.decoder.getPayloadUnitStartIndicator()) {
			return;
		}

		// Keeps PIDs 481 through 500 inclusive.
		if (pkt.getPID() < 481 || pkt.getPID() > 500) {
			return;
		}

		try {
			// Parses the PES header from this one packet's payload.
			ElementaryPacketDecoder dec = new ElementaryPacketDecoder(pkt.decoder.getPayloadBuffer(), true);
			TimeStamp x = dec.getPTS();
			if (x != null) {
				logTimeStamp(pkt.getPID() + "", x.toString(), pkt.index);
				recordMinMax(pkt.getPID(), x);
			}
		} catch (DecodeException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void logTimeStamp(String tag, String time, long packetIndex) {
		if (verboseWriter != null) {
			verboseWriter.println(tag + "\t" + time + "\t" + packetIndex);
		}
	}


	public void transportPostprocess() {
	}

	/**
	 * Same rule as in PTSCatalog, but keyed by PID.
	 */
	private void recordMinMax(int pid, TimeStamp pts) {
		TimeStamp x = firstPerPID.get(pid);
		if (x == null || pts.lt(x)) {
			firstPerPID.put(pid, pts);
		}
		x = lastPerPID.get(pid);
		if (x == null || pts.gt(x)) {
			lastPerPID.put(pid, pts);
		}
	}

	public void reportMinMax(PrintWriter pw) {
		reportOne(pw, firstPerPID, "first");
		reportOne(pw, lastPerPID, "last");
	}

	/**
	 * The lowest PID is the base; each other PID is printed as an offset from it using
	 * PTSCatalog.plusOrMinus.
	 */
	private static void reportOne(PrintWriter pw, Map<Integer, TimeStamp> perPID, String adjective) {
		Iterator<Integer> keyIter = perPID.keySet().iterator();
		if (!keyIter.hasNext()) {
			pw.println("no PIDs had PTS");
			return;
		}
		Integer PID = keyIter.next();
		TimeStamp basePTS = perPID.get(PID);
		pw.println("base PID " + PID + ";  " + adjective + " " + basePTS);
		while (keyIter.hasNext()) {
			PID = keyIter.next();
			TimeStamp tstamp = perPID.get(PID);
			pw.println("     PID " + PID + ";  " + adjective + " " + tstamp + " = " + basePTS + PTSCatalog.plusOrMinus(tstamp.minus(basePTS)));
		}
	}


	public static void main(String[] args) throws IOException {
		boolean doStdout = false;
		boolean verbose = true;

		LinkedList<String> argv = new LinkedList<String>(Arrays.asList(args));
		// option loop
		while (argv.size() > 0) {
			String argv0 = argv.getFirst();
			if ("-stdout".equals(argv0)) {
				doStdout = true;
			} else if ("-quiet".equals(argv0)) {
				verbose = false;
			} else {
				break;
			}
			argv.removeFirst();
		}
		String fname = argv.removeFirst();
		RandomAccessFile f = new RandomAccessFile(fname, "r");
		FileByteSequence buffer = new FileByteSequence(f, fname);
		PrintWriter pw;
		if (doStdout) {
			pw = new PrintWriter(System.out);
		} else {
			pw = new PrintWriter(JTextAreaWritable.jigger("PTS catalog"));
		}
		List<PacketInterpreter.Numbered> packets = new TransportPacketList(null, buffer);
		ScanTransportPackets stp = new ScanTransportPackets(packets);
		Thread scanner = stp;
		PTSCatalog2 x;
		if (verbose) {
			x = new PTSCatalog2(pw);
		} else {
			// A null writer suppresses the per-packet lines, so -quiet leaves only the summary.
			x = new PTSCatalog2(null);
		}
		stp.addCallback(x);

		long start = System.currentTimeMillis();
		try {
			// A direct run keeps scanning on this thread, so the maps are complete before
			// reportMinMax.
			scanner.run();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// - report
		x.reportMinMax(pw);
		pw.close();
		System.out.println();
		long elapsed = System.currentTimeMillis() - start;
		System.out.println(Util.elapsedTimeReport(f, elapsed));
	}
}
