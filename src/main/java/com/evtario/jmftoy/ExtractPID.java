/*
 * Command-line tool that copies the bytes of every transport packet with a given PID, in stream
 * order, from an input file to an output file. It needs exactly three arguments; otherwise it
 * prints usage and exits with status 1.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class ExtractPID {
	public static void main(String argv[]) throws IOException {
		if (argv.length != 3) {
			usage(System.err);
			System.exit(1);
		}
		String ifname = argv[0];
		int pid = Integer.parseInt(argv[1]);
		String ofname = argv[2];
		TransportPacketBag bag = new TransportPacketBag(ifname, "r");
		FileOutputStream ostr = new FileOutputStream(ofname);
		storePIDToFile(bag, pid, ostr);
		ostr.close();
		System.exit(0);
	}

	public static void storePIDToFile(Iterable<MPEGTransportPacketDecoder> packets, int pid,
			OutputStream ostr)
	throws IOException {
		for (MPEGTransportPacketDecoder pkt : packets) {
			if (pkt.getPID() == pid) {
				// The whole buffer of each matching packet is read and written. The write uses n,
				// the count actually read, rather than the buffer size.
				byte[] buf = new byte[(int) pkt.buffer.getLength()];
				int n = AbstractByteSequence.fullRead(pkt.buffer, buf);
				ostr.write(buf, 0, n);
			}
		}
	}

	private static void usage(PrintStream ps) {
		ps.println("Usage:\n  " + ExtractPID.class.getName()
				+ " in.mpeg  PID  out.mpeg");
	}

}
