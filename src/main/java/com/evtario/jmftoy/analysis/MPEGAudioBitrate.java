/*
 * Finds MPEG audio bit rates in a transport stream. AudioDecider gives each MPEG-audio PID a chain
 * of ElementaryStreamAssembler, PESScanner and SD. SD starts an MPEGAudioStreamAssembler thread
 * per decided stream and attaches a fresh MPEGAudioBitrate. The first decoded AudioFrame stores
 * the rate, deactivates the shared scanner and wakes threads in waitForAnswer. getBitRate returns
 * the first stream's rate, and main also prints the sampling frequency of each audio PID in the
 * PMT.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.GrepStreamByteSequence2;
import com.evtario.jmftoy.LazyPESList;
import com.evtario.jmftoy.PESIterator2;
import com.evtario.jmftoy.PESScanner;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.audio.AudioFrame;
import com.evtario.jmftoy.pi.audio.LazyAudioPacketList;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** 
 * Determines the bit rate of an MPEG audio stream carried in a transport stream
 * from the first audio frame found on its PID.
 */
public class MPEGAudioBitrate implements MPEGAudioPacketScanner,BitRateScanner {
	/**
	 * Stays -1 until a frame is decoded; each later frame overwrites it.
	 */
	public int bitrateKHz = -1;
	
	private int pid;
	private ScanTransportPackets scanner;
	
	public MPEGAudioBitrate(int pid, ScanTransportPackets scanner) {
		this.pid = pid;
		this.scanner = scanner;
	}

	public void mpegAudioPostprocess() {
	}

	public synchronized void processMPEGAudioPacket(PacketInterpreter pkt) {
			// Non-frame packets are ignored; this runs on the assembler thread, and holding the
			// monitor lets notifyAll wake waitForAnswer.
			if (pkt instanceof AudioFrame) {
				AudioFrame af = (AudioFrame)pkt;
				processAudioPacket(af);
				if (scanner != null)
					scanner.deactivate();
				notifyAll();
			}
	}

	public void processAudioPacket(AudioFrame af) {
			bitrateKHz = af.audioHeader.decoder.getBitRateKbits();
	}

	public void skipGarbage(ByteSequence buffer) {
	}

	public synchronized void waitForAnswer(long timeout) {
		long start = System.currentTimeMillis();
		long end = start+timeout;
		// Waits until a positive rate arrives or timeout ms pass, so a rate of 0 still counts as
		// no answer. Math.max keeps the argument at least 1, because wait(0) would wait with no
		// time limit.
		while (System.currentTimeMillis()<end && bitrateKHz<1) {
			try {
				wait(Math.max(1,end-System.currentTimeMillis()));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} 
	}

	public synchronized PIDRateInfo getRateInfo() {
		return new PIDRateInfo(pid,bitrateKHz,getClass());
	}
	
	public static Set<Integer> MPEGAudioPIDs(ProgramMapTableDecoder dec) {
		Set<Integer> rval = new TreeSet<Integer>();
		// The PMT's PID info is parsed into program elements; the TreeSet keeps the MPEG-audio
		// PIDs unique and in ascending order.
		List<PacketInterpreter> streamInfo = MPEGProgramMapTable.scanPIDDescriptors(null, dec.getPIDInfoBuffer());
		for (PacketInterpreter pi : streamInfo) {
			if (pi instanceof ProgramElement) {
				ProgramElement elt = (ProgramElement)pi;
				if (elt.decoder.isMPEGAudio()) {
					rval.add(elt.decoder.getElementaryPID());
				}
			}
		}
		return rval;
	}
	
	public static int getBitRate(List packetList) {
		MultiPidReport mpr = new MultiPidReport();
		
		ScanTransportPackets scanner = new ScanTransportPackets(packetList, false);
		AudioDecider x = new AudioDecider(scanner);
		scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(mpr, x, null),null));
		scanner.run();
		
		// Only the first stream in AudioDecider order is reported; if it decoded no frame, its
		// rate is still -1.
		Iterator<BitRateScanner> iter = x.allStreams().iterator();
		// Empty when no SD decided an audio stream, for example when no program element is MPEG
		// audio.
		if (!iter.hasNext())
			throw new IllegalArgumentException("transport stream lacked an MPEG audio channel");
		MPEGAudioBitrate y = (MPEGAudioBitrate)(iter.next());
		
		return y.bitrateKHz;
	}
	
	public static void main(String[] argv) throws IOException {
		RandomAccessFile f = new RandomAccessFile(argv[0],"r");
		FileByteSequence buffer = new FileByteSequence(f, argv[0]);
		List packets = new TransportPacketList(null, buffer);
		
		int bitRateKHz = getBitRate(packets);
		PrintWriter pw = new PrintWriter(System.out);
		pw.println("bit rate: " + bitRateKHz);

		int patience = 100000;
		ProgramMapTableDecoder firstPMT = MPEGProgramMapTable.getFirstPMT(
				packets, patience);
		Set<Integer> pids = MPEGAudioPIDs(firstPMT);

		for (Integer pid : pids) {
			// getFirstFrame throws EOFException when a PID has no frame, which ends main; a bad
			// sampling frequency only changes the message.
			AudioFrame fr = getFirstFrame(packets, pid);
			StringBuffer msg = new StringBuffer("PMT PID " + pid + " ; ");
			try {
				msg.append(fr.audioHeader.decoder.getSamplingFrequencyHz()
						+ "Hz ; ");
			} catch (DecodeException e) {
				msg.append("bad sample rate ; ");
			}
			msg.append("\n");
			pw.println(msg);
		}
		// Closing also flushes; without it the buffered lines may never appear.
		pw.close();
	}

	public static AudioFrame getFirstFrame(List<PacketInterpreter.Numbered> packets, int pid)
			throws EOFException {
		LazyPESList pesList = new LazyPESList(null, packets, pid);
		// The stream id that firstStreamID reports selects which PES payloads on pid are joined
		// into the byte sequence parsed below.
		int streamid = pesList.firstStreamID();

		// Fetch PES packets
		PESIterator2 pes = new PESIterator2(null, new TransportPacketList.DecoderIterator(packets.iterator()), pid);
		ByteSequence bs = new GrepStreamByteSequence2(streamid, pes);
		LazyAudioPacketList audioPackets = new LazyAudioPacketList(null, bs);
		// Entries that are not AudioFrames are passed over until the first frame.
		for (Iterator iter = audioPackets.iterator(); iter.hasNext();) {
			PacketInterpreter pi = (PacketInterpreter.Numbered)iter.next();
			if (pi instanceof AudioFrame)
				return (AudioFrame)pi;
		}
		throw new EOFException("unable to find an AudioFrame in pid "+pid);
	}

	public static class SD extends RememberingStreamDecider {
		private ScanTransportPackets scanner;

		public SD(ScanTransportPackets scanner) {
			this.scanner = scanner;
		}

		/**
		 * Each call builds a new assembler, whose constructor starts its thread, and a bitrate
		 * scanner of its own; the stream's PES packets go to that assembler alone.
		 */
		public synchronized Iterable<ElementaryPacketScanner> decideStream(int PID, int streamID) {			
			MPEGAudioStreamAssembler essa = new MPEGAudioStreamAssembler(streamID);
			MPEGAudioBitrate ess = new MPEGAudioBitrate(PID,scanner);
			essa.addCallback(ess);
			allStreams.add(ess);
			notifyAll();  // Wake up threads waiting for the audio scanner to appear
			return Arrays.asList(new ElementaryPacketScanner[]{essa});
		}
	}
	
	
	public static class AudioDecider implements ProgramElementDecider {
		protected final ScanTransportPackets scanner;
		/**
		 * Keyed by PID; a PID already present is skipped, so a repeated PMT does not add a second
		 * chain.
		 */
		private TreeMap<Integer,PESScanner> pidStreamAssemblers = new TreeMap<Integer,PESScanner>();
		private TreeMap<Integer,MPEGAudioBitrate.SD> pidStats = new TreeMap<Integer,MPEGAudioBitrate.SD>();

		public AudioDecider(ScanTransportPackets scanner) {
			this.scanner = scanner;
		}
		public void startDecidingElementaryStreams() {
		}

		public void decideElementaryStream(ProgramElement elt, ScanTransportPackets scanner, int PCR_PID) {
			int pid = elt.decoder.getElementaryPID();
			Integer PID = new Integer(pid);

			if (!pidStreamAssemblers.containsKey(PID)) {
				if (elt.decoder.isMPEGAudio()) {
					MPEGAudioBitrate.SD streamDecider = new MPEGAudioBitrate.SD(this.scanner);
					pidStats.put(PID, streamDecider);
					PESScanner pidScanner = new PESScanner(pid, streamDecider);
					pidStreamAssemblers.put(PID, pidScanner);

					ElementaryStreamAssembler esa = new ElementaryStreamAssembler(pid);
					esa.addCallback(pidScanner);
					// The chain is registered on the scanner given at construction, and each
					// MPEG-audio scanner deactivates that same scanner.
					this.scanner.addCallback(esa);
				}
			}
		}

		public void stopDecidingElementaryStreams() {
			// With no MPEG-audio PID there is nothing to wait for, so the scan is stopped.
			if (pidStreamAssemblers.isEmpty())
				scanner.deactivate();
		}
		
		public Collection<BitRateScanner> allStreams() {
			Collection<BitRateScanner> rval = new ArrayList<BitRateScanner>();
			// Streams come out in ascending PID order, then in the order each SD recorded them.
			for (MPEGAudioBitrate.SD perPid : pidStats.values())
				rval.addAll(perPid.allStreams);
			return rval;
		}

	}

}
