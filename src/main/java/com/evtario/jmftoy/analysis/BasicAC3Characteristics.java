/*
 * Tallies how often each AC-3 sync frame header value occurs on one PID and stream ID, then prints
 * those tallies. processAC3Packet counts five fields from each sync frame in separate
 * SparseIntCounters, and report prints each counter's entries, optionally with a readable gloss.
 * main scans a transport file with a GenericAC3Analyzer that creates one of these objects through
 * getAC3Scanner, runs the scan to completion, and only then reports every collected stream, to
 * standard output or a text window.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.ac3.AC3SyncFrame;
import com.evtario.jmftoy.pi.ac3.BitStreamInformation;
import com.evtario.jmftoy.pi.ac3.SyncInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BasicAC3Characteristics implements AC3PacketScanner {

	private interface Interpreter {
		public String interpret(int x);
	}
	
	final int pid;
	final int streamID;

	/**
	 * Each counter maps a field value to an int[] whose first element is the number of frames
	 * carrying that value, as read back in printCounts.
	 */
	SparseIntCounter fscod, bitRate, acmod, dialnorm, frmsizecod;
	
	public BasicAC3Characteristics(int pid, int streamID) {
		this.fscod = new SparseIntCounter();
		this.bitRate = new SparseIntCounter();
		this.acmod = new SparseIntCounter();
		this.dialnorm = new SparseIntCounter();
		this.frmsizecod = new SparseIntCounter();
		this.pid = pid;
		this.streamID = streamID;
	}

	public void skipGarbage(ByteSequence buffer) {
		/* no op */
	}

	/**
	 * Only AC3SyncFrame packets are counted; any other packet returns without changing a counter.
	 */
	public void processAC3Packet(PacketInterpreter pkt) {
		// XXX find out which other packet types may appear in an AC3 stream
		if(!(pkt instanceof AC3SyncFrame)) return;
		
		AC3SyncFrame ac3 = (AC3SyncFrame) pkt;
		fscod.count(ac3.syncinfo.decoder.getFSCod());
		bitRate.count(ac3.syncinfo.decoder.getBitRateKHz());
		acmod.count(ac3.bsi.decoder.getAcmod());
		dialnorm.count(ac3.bsi.decoder.getDialnorm());
		frmsizecod.count(ac3.syncinfo.decoder.getFrmSizeCod());
	}

	public void ac3Postprocess() {
		/* no op */
	}
	
	public void report(PrintWriter pw) {
		pw.println("PID " + this.pid + "  stream " + this.streamID);
		printCounts(pw, this.fscod, "fscod", new Interpreter() {

			public String interpret(int x) {
				return SyncInfo.sampleRateString(x);
			}
			
		});
		printCounts(pw, this.bitRate, "bit rate", new Interpreter() {

			public String interpret(int x) {
				// The bit rate gloss is only a unit label, so a line reads like "12 instances of
				// bit rate = 384 (KHz)".
				return "KHz";
			}
			
		});
		printCounts(pw, this.acmod, "acmod", new Interpreter() {
			public String interpret(int x) {
				return BitStreamInformation.getACModDescription(x);
			}
		});
		// A null Interpreter prints the raw value with no parenthesised text.
		printCounts(pw, this.dialnorm, "dialNorm", null);
		printCounts(pw, this.frmsizecod, "frmsizecod", null);
	}

	private void printCounts(PrintWriter pw, SparseIntCounter sic,
			String label, Interpreter q) {
		Iterator iter = sic.entrySet().iterator();

		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Integer key = (Integer) entry.getKey();
			int[] count = (int[]) entry.getValue();
			pw.print(count[0] + " instances of " + label + " = " + key);
			if(q != null) {
				pw.print(" (" + q.interpret(key) + ")");
			}
			pw.println();
		}
	}

	public static void main(String[] args) throws IOException {
		ArrayList argList = new ArrayList(Arrays.asList(args));
		boolean stdout = false;
		
		// An optional leading -stdout flag sends output to standard output; with no arguments at
		// all, get(0) throws.
		if (argList.get(0).equals("-stdout")) {
			argList.remove(0);
			stdout = true;
		}
		
		String fname = (String)argList.get(0);
		RandomAccessFile f = new RandomAccessFile(fname, "r");
		FileByteSequence buffer = new FileByteSequence(f, fname);
		List packets = new TransportPacketList(null, buffer);
		ScanTransportPackets scanner = new ScanTransportPackets(packets);
		GenericAC3Analyzer analyzer = new GenericAC3Analyzer() {

			@Override
			public AC3PacketScanner getAC3Scanner(int PID, int streamID) {
				return new BasicAC3Characteristics(PID, streamID);
			}
			
		};
		// analyze the program association to assign streams to PIDs
		scanner.addCallback(
				new ProgramAssociationAnalyzer(
						new ProgramDecider(null, analyzer,null),
						null));
		long start = System.currentTimeMillis();
		scanner.run(); // blocking call, fully processes the packets
		long elapsed = System.currentTimeMillis() - start;
		
		PrintWriter pw;
		if(stdout) {
			pw = new PrintWriter(System.out);
		} else {
			pw = new PrintWriter(JTextAreaWritable.jigger(Messages.getString("BasicAC3Characteristics.13"))); //$NON-NLS-1$
		}
		pw.println(Util.elapsedTimeReport(packets, elapsed));
		pw.println(Util.elapsedTimeReport(packets, elapsed));
		
		// getAC3Scanner only ever creates BasicAC3Characteristics, which makes this cast hold for
		// each collected stream.
		Iterator iter = analyzer.allStreams().iterator();
		while(iter.hasNext()) {
			BasicAC3Characteristics perStream = (BasicAC3Characteristics) iter.next();
			perStream.report(pw);
		}
		// Closing the writer also flushes the buffered report text.
		pw.close();
	}
}
