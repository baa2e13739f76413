/*
 * Combines several PES input files into one transport stream file. A PESIterator is opened per
 * input, the iterators are merged by a PESInterleaver, and the result is driven through
 * M2VideoRepacketizer.multiplexPEStoTransport without a multicast sender. The video and audio
 * repacketizers are flushed first and the multiplexer last. The MPEG-2 and H.264 variants differ
 * only in multiplexer rates, video buffer size, the video repacketizer and the sink wrapper placed
 * before the multiplexer; main uses the H.264 variant.
 */
package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.PESInterleaver;
import com.evtario.jmftoy.PESIterator;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MultiPESMultiplexer {

	/**
	 * Throws so that the class is never instantiated; only its static methods are used.
	 */
	private MultiPESMultiplexer() throws Exception {
		throw new Exception("utility class");
	}

    public static void main(String[] args) throws IOException {
		LinkedList<String> argv = new LinkedList<String>(Arrays.asList(args));

		// The last argument names the output file and the rest are inputs; with no arguments,
		// removeLast throws NoSuchElementException.
		String ofname = argv.removeLast();

		PacketSink sink = new FileSink(ofname, null);
		ByteSequence[] sources = new ByteSequence[argv.size()];
		for(int i=0;i<argv.size(); ++i) {
			String fname = argv.get(i);
			sources[i]=new FileByteSequence(new RandomAccessFile(fname,"r"), fname);
		}
		multiPESLoopH264(sink, sources);
        System.err.println("done");
	}

	public static void multiPESLoopMPEG2(PacketSink sink, ByteSequence ... inputs)
			throws IOException {
		int videoPid = 0x1e1;
		int audioPid = 0x1e2;
		// max(114688, 42000) is 114688, so the video PID is given 57344, the same value coreLoop
		// uses.
		int SDVideoBufferSize = Math.max(112*1024, 42000);
		TransportMultiplexer multiplexer = new TransportMultiplexer(
				sink, 3750000, 4000,
				480, 4000, videoPid,
				new VideoPIDGob(videoPid, 3300000, SDVideoBufferSize/2),
				new AudioPIDGob.AC3(audioPid, 200000)
		);
		// Units pass through RepairPTS before they reach the multiplexer.
		M2VideoRepacketizer vr = new M2VideoRepacketizer(
				new RepairPTS(multiplexer),
				videoPid);
		Repacketizer ar = new AC3AudioRepacketizer(multiplexer, audioPid);

		// One iterator per input, in argument order; PESInterleaver decides how their packets are
		// merged.
		List<Iterator<PacketInterpreter.Numbered>> sources =
				new ArrayList<Iterator<PacketInterpreter.Numbered>>(inputs.length);
		for(ByteSequence buf: inputs) {
			Iterator<PacketInterpreter.Numbered> iter = new PESIterator(null, buf);
			sources.add(iter);
		}

		PESInterleaver iter = new PESInterleaver(sources);

		// The stream argument and the sender are null, so no throttling happens while
		// multiplexing.
		M2VideoRepacketizer.multiplexPEStoTransport(null, vr, ar, null, iter);
		vr.flush();
		ar.flush();
		multiplexer.flush();

	}

	public static void multiPESLoopH264(PacketSink sink, ByteSequence ... inputs)
			throws IOException {
		int videoPid = 0x1e1;
		int audioPid = 0x1e2;
		// Halved to 300000 for the video PID.
		int SDBufferSize = 600000;
		TransportMultiplexer multiplexer = new TransportMultiplexer(
				sink, 2000000, 4000,
				480, 4000, videoPid,
				new VideoPIDGob(videoPid, 1700000, SDBufferSize/2),
				new AudioPIDGob.AC3(audioPid, 200000)
		);
		H264VideoRepacketizer vr = new H264VideoRepacketizer(
				new RepairDTS_H264(multiplexer),
				videoPid);
		Repacketizer ar = new AC3AudioRepacketizer(multiplexer, audioPid);

		List<Iterator<PacketInterpreter.Numbered>> sources =
				new ArrayList<Iterator<PacketInterpreter.Numbered>>(inputs.length);
		for(ByteSequence buf: inputs) {
			Iterator<PacketInterpreter.Numbered> iter = new PESIterator(null, buf);
			sources.add(iter);
		}

		PESInterleaver iter = new PESInterleaver(sources);

		M2VideoRepacketizer.multiplexPEStoTransport(null, vr, ar, null, iter);
		vr.flush();
		ar.flush();
		multiplexer.flush();

	}

}
