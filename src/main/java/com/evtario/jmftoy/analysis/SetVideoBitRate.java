/*
 * Sets the bit_rate_value field of every MPEG video sequence header in a transport stream file,
 * which main opens read-write. A program-association analyzer and a program decider route video
 * packets to a PerStream for each stream; each PerStream prints the header's old value whenever it
 * changes and then stores the new rate. The rate given in bits per second is converted to the
 * field's units of 400 bit/s, rounding up.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.GenericVideoScanner;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.video.SequenceHeader;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class SetVideoBitRate extends GenericVideoScanner<SetVideoBitRate.PerStream>
{

	public int newBitRate;

	/**
	 * A non-static inner class, so every stream reads the same newBitRate from the enclosing
	 * object.
	 */
	public class PerStream implements VideoPacketScanner {
		
		/**
		 * Starts at 0, so the first nonzero value is always printed.
		 */
		int oldValue = 0;

		@Override
		public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State st) {
			if (pkt instanceof SequenceHeader) {
				SequenceHeader hdr = (SequenceHeader) pkt;
				int x = hdr.decoder.getBitRateValue();
				if (x != oldValue) {
					System.out.println("bit_rate_value = "+x);
					oldValue = x;
				}
				// Rounds up, for example 6000000 gives 15000 and 6000001 gives 15001.
				hdr.decoder.setBitRateValue((int) Math.ceil(newBitRate / 400.0));
			}
		}

		public void skipGarbage(ByteSequence buffer) {
		}
		public void preprocess() {
		}
		public void videoPostprocess() {
		}

	}

	public SetVideoBitRate(int newBitRate) {
		this.newBitRate = newBitRate;
	}

	@Override
	public PerStream makeVideoPacketScanner(int PID, int streamID) {
		return new PerStream();
	}

	//===============================================================

	public static void main(String[] argv) throws IOException {

		Util.Timer timer = new Util.Timer();

		String fname = argv[0];
		// The new rate, in bits per second.
		int newBitRate = Integer.parseInt(argv[1]);
		
		RandomAccessFile f = new RandomAccessFile(fname, "rw");
		FileByteSequence buffer = new FileByteSequence(f,
				fname);
		
		
		//======================================================

		List packets = new TransportPacketList(null, buffer);

		ScanTransportPackets scanner = new ScanTransportPackets(packets);
		SetVideoBitRate x = new SetVideoBitRate(newBitRate);
		scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, x, null), null));
		scanner.run();

		long elapsed = timer.elapsed();
		System.out.println(Util.elapsedTimeReport(f, elapsed));
		
		//======================================================
		
	}
	

}
