/*
 * Tallies the dialnorm values of AC-3 audio for each PID and stream, and prints how often each
 * value occurs. main opens the file named by argv[0], wraps it as a transport packet list, and
 * registers a ProgramAssociationAnalyzer whose ProgramDecider gets this analyzer as its second
 * argument. The base analyzer asks getAC3Scanner for a PerStream, and that PerStream counts each
 * sync frame's dialnorm while scanner.run() walks the packets. After run returns, each stream from
 * allStreams() prints its tallies.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.AC3PacketScanner;
import com.evtario.jmftoy.analysis.GenericAC3Analyzer;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.analysis.SparseIntCounter;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.ac3.AC3SyncFrame;
import com.evtario.jmftoy.pi.ac3.BitStreamInformation;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CountDialNorm extends GenericAC3Analyzer {
	public static class PerStream implements AC3PacketScanner {
		public final int PID;
		public final int streamID;
		
		/**
		 * Keyed by dialnorm value; each entry's value is an int array whose element 0 holds the
		 * count, as report reads it.
		 */
		SparseIntCounter counter = new SparseIntCounter();
		
		public PerStream(int PID, int streamID) {
			this.PID = PID;
			this.streamID = streamID;
		}
		
		public void skipGarbage(ByteSequence buffer) {
		}

		public void processAC3Packet(PacketInterpreter pkt) {
			// The cast assumes only AC-3 sync frames reach this method; any other packet type
			// throws ClassCastException.
			AC3SyncFrame frame = (AC3SyncFrame) pkt;
			BitStreamInformation bsi = frame.bsi;
			
			counter.count(bsi.decoder.getDialnorm());
		}
		public void ac3Postprocess() {}
		
		public void report(PrintWriter pw) {
			pw.println("PID " + PID + " stream " + streamID);
			for (Iterator iter = counter.entrySet().iterator(); iter.hasNext(); ) {
				Map.Entry entry = (Map.Entry) iter.next();
				Integer dialNorm = (Integer) entry.getKey();
				int[] count = (int[]) entry.getValue();
				
				// For example, 400 frames at 27 and 12 at 31 print "400 instances of dialnorm =
				// 27" and "12 instances of dialnorm = 31", in the order of the counter's entry
				// set.
				pw.println( count[0] + " instances of dialnorm = " + dialNorm);
			}
		}
	}
	
	@Override
	public AC3PacketScanner getAC3Scanner(int PID, int streamID) {
		return new PerStream(PID,streamID);
	}
	
	
	
    public static void main(String[] argv) throws IOException {
        RandomAccessFile f = new RandomAccessFile(argv[0], "r");
        FileByteSequence buffer = new FileByteSequence(f, argv[0]);

        List packets = new TransportPacketList(null, buffer);

        ScanTransportPackets scanner = new ScanTransportPackets(packets);
            
        CountDialNorm x = new CountDialNorm();
        
        scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, x, null), null));
        
        Util.Timer timer = new Util.Timer();
        scanner.run();
        long elapsed = timer.elapsed();
        // The timing line goes straight to System.out, so it appears before any per-stream report.
        System.out.println(Util.elapsedTimeReport(packets, elapsed));
        
        PrintWriter pw = new PrintWriter(System.out);
        for (Iterator iter = x.allStreams().iterator(); iter.hasNext(); ) {
        	PerStream perStream = (PerStream) iter.next();
        	perStream.report(pw);
        }
        // Closing flushes the buffered reports; it also closes System.out.
        pw.close();
    }
}
