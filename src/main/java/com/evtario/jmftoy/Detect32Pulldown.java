/*
 * Counts, for each video stream, how many picture coding extensions set repeat_first_field and how
 * many GOP headers set drop_frame_flag; these are signs of 3:2 pulldown and drop-frame timecode.
 * main scans at most the first 100000 transport packets of argv[0]. The ProgramDecider passes
 * video streams to the GenericVideoScanner base, which gets a PerStream from
 * makeVideoPacketScanner and feeds it parsed video packets. After the run, each stream prints both
 * ratios.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.analysis.VideoPacketScanner;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.video.GOPHeader;
import com.evtario.jmftoy.pi.video.PictureCodingExtension;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

public class Detect32Pulldown extends GenericVideoScanner<Detect32Pulldown.PerStream> {	
	public static class PerStream implements VideoPacketScanner {
		public PerStream(int pid, int streamID) {
			this.pid = pid;
			this.streamID = streamID;
		}

		final int pid;
		final int streamID;
		
		public long nExt;
		/**
		 * Pictures with repeat_first_field set, printed over nExt; film carried with 3:2 pulldown
		 * typically sets it on about half the pictures, e.g. 500 of 1000.
		 */
		public long nFieldDuplicates;
		
		public long nGOPs;
		/**
		 * GOP headers with drop_frame_flag set, printed over nGOPs.
		 */
		public long nGOPDrops;
		
		public void preprocess() {
		}
		
		public void skipGarbage(ByteSequence buffer) {
		}
		
		public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State st) {
			// Other packet types match neither branch and are not counted.
			if (pkt instanceof PictureCodingExtension) {
				PictureCodingExtension ext = (PictureCodingExtension) pkt;
				++nExt;
				if (ext.decoder.getRepeatFirstField()) {
					++nFieldDuplicates;
				}
			} else if (pkt instanceof GOPHeader) {
				GOPHeader gop = (GOPHeader) pkt;
				++nGOPs;
				if (gop.decoder.getDropFrameFlag()) {
					++nGOPDrops;
				}
			}
		}
		
		public void videoPostprocess() {
		}
		
		public void report(PrintWriter pw) {
			pw.println("PID " + pid + " streamID " + streamID + " : repeat_first_field[" + nFieldDuplicates + "/" + nExt + "]");
			pw.println("PID " + pid + " streamID " + streamID + " : GOP.drop_frame_flag [" + nGOPDrops + "/" + nGOPs +  "]");
		}
	}

	@Override
	public PerStream makeVideoPacketScanner(int PID, int streamID) {
		return new PerStream(PID,streamID);
	}
	

    public static void main(String[] argv) throws IOException {
        RandomAccessFile f = new RandomAccessFile(argv[0], "r");
        FileByteSequence buffer = new FileByteSequence(f, argv[0]);

        List packets = new TransportPacketList(null, buffer);
        // Caps the scan: a list of 250000 packets is cut to its first 100000, and shorter lists
        // are scanned whole.
        if (packets.size()> 100000) {
        	packets = packets.subList(0, 100000);
        }

        ScanTransportPackets scanner = new ScanTransportPackets(packets);
            
        Detect32Pulldown x = new Detect32Pulldown();
        
        scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, x, null), null));

        Util.Timer timer = new Util.Timer();
        scanner.run();
        long elapsed = timer.elapsed();
        System.out.println(Util.elapsedTimeReport(packets, elapsed));
        
        PrintWriter pw = new PrintWriter(System.out);

        for (Iterator iter = x.allStreams().iterator(); iter.hasNext(); ) {
        	PerStream perStream = (PerStream) iter.next();
        	perStream.report(pw);
        }
        pw.close();
    }
}
