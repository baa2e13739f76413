/*
 * Lists where each video stream in one or more transport stream files has a sequence end code.
 * main sends all output to a text-area window. For each file argument, scanOneFile builds a fresh
 * packet list, scanner and DetectSequenceEnd, so no stream state carries from one file to the
 * next. During the scan, the base video scanner feeds each stream's PerStream, which records the
 * offset of every SequenceEnd. Afterwards each stream prints its list, and main prints the total
 * time.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.analysis.VideoPacketScanner;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.video.SequenceEnd;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
Reports the offsets of sequence end codes found in each video stream.
*/
public class DetectSequenceEnd extends GenericVideoScanner<DetectSequenceEnd.PerStream> {
	public static class PerStream implements VideoPacketScanner {
		/**
		 * Long offsets, in the order the packets arrive; stays empty until a SequenceEnd is seen.
		 */
		List offsets;
		private int pid;
		private int streamid;
		
		public PerStream(int pid, int streamid) {
            offsets = new ArrayList();
			this.pid = pid;
			this.streamid = streamid;
		}
		
		public void preprocess() {
		}
		
		public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State st) {
            if (pkt instanceof SequenceEnd)
            {
                // Stores the value getTrueOffset returns for base 0L, boxed as a Long for the raw
                // list.
                offsets.add(new Long(((SequenceEnd) pkt).getTrueOffset(0L)));
            }
		}
		
        public void skipGarbage(ByteSequence buffer)
        {
        }

        public void videoPostprocess()
        {
        }

        public void report(PrintWriter pw)
        {
            pw.println("PID " + pid + " stream " + streamid);
            // A stream with no sequence end still gets its PID line, followed by this notice.
            if (offsets.isEmpty())
                pw.println("no sequence ends detected");
            else {
		for (Iterator iter = offsets.iterator(); iter.hasNext(); ) {
		    Long off = (Long) iter.next();
                    pw.println("sequence end @" + off);
		}
            }
        }
    }

    @Override
    public PerStream makeVideoPacketScanner(int pid, int streamid) {
        return new PerStream(pid, streamid);
    }

    /**
Scans each file named on the command line and reports its sequence ends.
*/
    public static void main(String[] argv) throws IOException
    {
	PrintWriter pw = new PrintWriter(JTextAreaWritable.jigger("detect sequence end"));
	Util.Timer timer = new Util.Timer();
        // With no arguments the loop does nothing, and only the time is printed.
        for (int i = 0; i < argv.length; ++i)
        {
            String fname = argv[i];
	    pw.println(" ==== " + fname + " ====");
	    // Flushing before the scan makes the file header appear while a long scan is still
	    // running.
	    pw.flush();
            scanOneFile(fname, pw);
	    pw.println();
	    pw.flush();
	    }
	long elapsed = timer.elapsed();
	NumberFormat nf = NumberFormat.getInstance();
	nf.setMaximumFractionDigits(3);
	// The elapsed time covers all files together; 2345 ms prints as 2.345 seconds.
	pw.println(((double) elapsed) / 1000.0
		   + " seconds ; ");
	pw.flush();
        }

    private static void scanOneFile(String fname, PrintWriter pw) throws IOException
    {
	RandomAccessFile f = new RandomAccessFile(fname, "r");
        FileByteSequence buffer = new FileByteSequence(f, fname);

        List packets = new TransportPacketList(null, buffer);

        ScanTransportPackets scanner = new ScanTransportPackets(packets);
            
        // A new analyzer for each file keeps allStreams() limited to this file's streams.
        DetectSequenceEnd x = new DetectSequenceEnd();
        
        scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, x, null), null));

        scanner.run();
        
        for (Iterator iter = x.allStreams().iterator(); iter.hasNext(); ) {
            PerStream perStream = (PerStream) iter.next();
            perStream.report(pw);
        }
    }
}
