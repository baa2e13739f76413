/*
 * Prints each transport packet's byte offset and PID, tab-separated, for the file named on the
 * command line. Any number of leading -stdout flags send output to standard output; otherwise it
 * goes to a window from JTextAreaWritable.jigger. The first remaining argument is the file path,
 * and with none argv.get(0) throws IndexOutOfBoundsException.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * One of the simpler programs, which just prints the PIDs of a
 * transport stream.
 */
public class PrintPID
{
	private PrintPID()
	{
		// Throwing here keeps the class from being instantiated even through reflection.
		throw new java.lang.UnsupportedOperationException("utility class");
	}

	public static void main(String[] args) throws IOException
	{
		List argv = new ArrayList(
				Arrays.asList(args));
		boolean stdout = false;
		while ((argv.size() > 0) && "-stdout".equals(argv.get(0))) {
			stdout = true;
			argv.remove(0);
		}
		RandomAccessFile raf = new RandomAccessFile((String) argv.get(0), "r");
		TransportPacketBag bag = new TransportPacketBag(new FileByteSequence(
				raf, (String) argv.get(0)));
		PrintWriter pw;
		if (stdout) {
			pw = new PrintWriter(System.out);
		} else {
			pw = new PrintWriter(JTextAreaWritable.jigger("PIDs"));
		}
		for (Iterator i = bag.iterator(); i.hasNext();) {
			MPEGTransportPacketDecoder pkt = (MPEGTransportPacketDecoder) i
					.next();
			pw.println(pkt.buffer.getTrueOffset(0) + "\t" + pkt.getPID());
		}
		// The writer has no autoflush, so closing it is what flushes buffered lines; in -stdout
		// mode this also closes System.out.
		pw.close();
	}
}
