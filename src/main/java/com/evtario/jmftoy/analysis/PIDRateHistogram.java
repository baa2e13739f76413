/*
 * Counts transport packets per PID in slices of about one second and prints one tab-separated row
 * per slice. A slice's length in packets comes from the transport rate measured on the PCR PID, so
 * slices are counted by packet number rather than by timestamps. Columns appear in the order PIDs
 * are first seen, so earlier rows can have fewer columns than later ones. The header naming the
 * columns is printed last.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.seeker.PictureHunter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class PIDRateHistogram {

	public static void main(String[] args) throws IOException {
		List<String> argv = new ArrayList<String>(Arrays.asList(args));
		PrintWriter pw;
		// An optional leading -stdout sends output to standard output instead of a text window;
		// the file name is the next argument.
		if ("-stdout".equals(argv.get(0))) {
			pw = new PrintWriter(System.out);
			argv.remove(0);
		} else {
			pw = new PrintWriter(JTextAreaWritable.jigger("PID Rate Histogram"));
		}
		TransportPacketList tpl = new TransportPacketList(null, new FileByteSequence(new RandomAccessFile(argv.get(0), "r"), argv.get(0)));
		// - get PCR-PID
		int pcr_pid = PictureHunter.findPCRPID(tpl, 100000);

		// - get bytes-per-second ~ TransportRate
		double bitRate = TransportRate.getTransportRate(tpl.asBag(), pcr_pid);
		double bytesPerSecond = bitRate / 8;
		// Example: 3,760,000 bits/s is 470,000 bytes/s, which with 188-byte packets gives 2500
		// packets per slice.
		int packetsPerSecond = (int)(bytesPerSecond / tpl.packetLength);
		// - allocate histogram
		ArrayList<int[]> packetCounts = new ArrayList<int[]>();
		ArrayList<Integer> pids = new ArrayList<Integer>();
		TreeMap<Integer, Integer> pidIndex = new TreeMap<Integer, Integer>();
		// - init current-second = 0
		int bucket = 0;
		// - init packet-number = 0
		long packetNumber = 0;
		// - for each packet
		Iterator iter = tpl.iterator();
		while (iter.hasNext()) {
			PacketInterpreter pi = (PacketInterpreter)iter.next();
			if (pi instanceof MPEGTransportPacket) {
				MPEGTransportPacket pkt = (MPEGTransportPacket)pi;
				int pid = pkt.getPID();
				// - if second(packet-number) != current-second
				int newBucket = (int)(packetNumber / packetsPerSecond);
				if (newBucket != bucket) {
					//   dump and clear histogram
					printAndClear(pw, packetCounts, packetNumber);
					bucket = newBucket;
				}
				// - increment histogram[pkt.pid]
				Integer column = pidIndex.get(pid);
				if (column == null) {
					// A newly seen PID takes the next column index and a one-element counter
					// starting at zero.
					pidIndex.put(pid, column = pidIndex.size());
					pids.add(pid);
					packetCounts.add(new int[1]);
				}
				packetCounts.get(column)[0]++;
				// - ++packet-number
				packetNumber++;
			}
		}
		// Prints the last slice, which may be partial.
		printAndClear(pw, packetCounts, packetNumber);

		// - print column headers
		pw.print("#");
		for (Integer pid : pids) {
			pw.print("\t" + pid);
		}
		pw.println("\tPID\n");
		pw.flush();
	}

	/**
	 * Prints the packet number reached, then each counter, zeroing each one so the next slice
	 * starts fresh.
	 */
	public static void printAndClear(PrintWriter pw, ArrayList<int[]> packetCounts, long packetNumber) {
		pw.print(packetNumber);
		for (int[] count : packetCounts) {
			pw.print("\t" + count[0]);
			count[0] = 0;
		}
		pw.println();
	}


}
