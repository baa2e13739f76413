/*
 * Prints one line per PES packet with its stream id, PTS and DTS, and keeps the lowest and highest
 * PTS per stream id for a closing summary. For transport stream input, this catalog is given to a
 * ProgramDecider as its element decider. decideElementaryStream then attaches one
 * ElementaryStreamAssembler per elementary PID, with this catalog as its callback. Any other input
 * is read directly as an elementary stream. main picks the path from the first byte, runs the
 * scanner on the calling thread, then prints the summary.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A demo app which catalogs PTS/DTS in a transport stream.
 * <p/>
 * It can also be run on elementary streams.
 */
public class PTSCatalog extends ProgramElementDecider.Simple implements ElementaryPacketScanner {

	PrintWriter pw;

	// one assembler per elementary PID, so each PID is only hooked up once
	Map<Integer, ElementaryStreamAssembler>
	        pidStreamAssemblers
	        = new TreeMap<>();

	/**
	 * Keyed by stream id, not PID, so streams with the same id on different PIDs are merged.
	 */
	Map<Integer, TimeStamp>
	        firstPerStream
	        = new TreeMap<>(),
	        lastPerStream
	                = new TreeMap<>();

	public PTSCatalog(PrintWriter pw) {
		this.pw = pw;
	}

	public void preprocess() {
	}

	public void processElementaryPacket(PESPacket pkt) {

		int streamID = pkt.getStreamID();

		String PTSstr;
		String DTSstr;

		try {
			// Stream ids without the optional PES header (padding, private 2, ...) carry no PTS/DTS.
			boolean tricky = pkt.decoder.hasOptionalPESHeader();
			// "_" marks a packet without that field; a decode failure puts "e" in both columns.
			PTSstr = tricky && pkt.decoder.hasPTS() ? pkt.decoder.getPTS().toString() : "_";
			DTSstr = tricky && pkt.decoder.hasDTS() ? pkt.decoder.getDTS().toString() : "_";
			if (tricky && pkt.decoder.hasPTS()) {
				recordMinMax(streamID, pkt.decoder.getPTS());
			}
		} catch (DecodeException e) {
			PTSstr = "e";
			DTSstr = "e";
		}

		pw.println(streamID + "\t" + PTSstr + '\t' + DTSstr);
	}

	public void processElementaryGarbage(PacketInterpreter.Numbered pkt) {
	}

	/**
	 * Keeps the minimum in firstPerStream and the maximum in lastPerStream by TimeStamp ordering,
	 * not by arrival order.
	 */
	private void recordMinMax(int streamID, TimeStamp pts) {
		TimeStamp x = firstPerStream.get(streamID);
		if (x == null || pts.lt(x)) {
			firstPerStream.put(streamID, pts);
		}
		x = lastPerStream.get(streamID);
		if (x == null || pts.gt(x)) {
			lastPerStream.put(streamID, pts);
		}
	}

	public void reportMinMax(PrintWriter pw) {
		reportOne(pw, firstPerStream, "first");
		reportOne(pw, lastPerStream, "last");
	}

	/**
	 * The TreeMap iterates in ascending stream id, so the lowest id is the base and every other
	 * stream is shown as an offset from it. An empty map prints only "no streams".
	 */
	private static void reportOne(PrintWriter pw, Map<Integer, TimeStamp> perStream, String adjective) {
		Iterator<Integer> keyIter = perStream.keySet().iterator();
		if (!keyIter.hasNext()) {
			pw.println("no streams");
			return;
		}
		Integer SID = keyIter.next();
		TimeStamp basePTS = perStream.get(SID);
		pw.println("base stream " + SID + ";  " + adjective + " " + basePTS);
		while (keyIter.hasNext()) {
			SID = keyIter.next();
			TimeStamp tstamp = perStream.get(SID);
			pw.println("     stream " + SID + ";  " + adjective + " " + tstamp + " = " + basePTS + plusOrMinus(tstamp.minus(basePTS)));
		}
	}

	/**
	 * Example: -5 gives " - 5" and 0 gives " + 0".
	 */
	public static String plusOrMinus(long x) {
		if (x >= 0) {
			return " + " + x;
		} else {
			return " - " + -x;
		}
	}

	public void postprocess() {
	}


	/**
	 * Skipping a PID already in the map keeps one assembler per PID, so a program element
	 * announced again does not duplicate output lines.
	 */
	public void decideElementaryStream(ProgramElement elt, ScanTransportPackets scanner, int PCR_PID) {
		int pid = elt.decoder.getElementaryPID();
		if (pidStreamAssemblers.containsKey(pid)) {
			return;
		}
		ElementaryStreamAssembler esa = new ElementaryStreamAssembler(pid);
		esa.addCallback(this);
		pidStreamAssemblers.put(pid, esa);
		scanner.addCallback(esa);
	}

	public static void main(String[] argv) throws IOException {
		RandomAccessFile f = new RandomAccessFile(argv[0], "r");
		FileByteSequence buffer = new FileByteSequence(f, argv[0]);
		CommonDecoder dec = new CommonDecoder(buffer);
		PrintWriter pw = new PrintWriter(JTextAreaWritable.jigger("PTS catalog"));
		Thread scanner;
		PTSCatalog x;
		// first byte; 0x47 is the transport stream sync byte
		int y = dec.integer(0, 8);
		if (y == 0x47) {
			List<PacketInterpreter.Numbered> packets = new TransportPacketList(null, buffer);
			ScanTransportPackets stp = new ScanTransportPackets(packets);
			scanner = stp;
			x = new PTSCatalog(pw);
			stp.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, x, null), null));
		} else {
			ElementaryStreamProcessor esp = new ElementaryStreamProcessor("ESP", buffer);
			scanner = esp;
			x = new PTSCatalog(pw);
			esp.addCallback(x);
		}
		long start = System.currentTimeMillis();
		try {
			// run is called directly, so scanning happens on this thread and the report below sees
			// finished maps. An exception ends the scan, but the summary of what was gathered is
			// still printed.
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
