/*
 * Checks MPEG video streams in a transport stream for picture headers whose distance from the
 * preceding video packet is not a multiple of 4. Each video stream gets a PerStream_ that
 * accumulates the last VideoPacket's length plus every later packet and skipped garbage, tests
 * that total at each PictureHeader and calls complain on a mismatch. main either answers yes or no
 * for the first N packets via quadByteAlignmentProblem, or runs a full scan. The full scan sends a
 * warning per offending header and reports per-stream picture counts and timing. Output goes to
 * stdout with -stdout, otherwise to a text window.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.CheckPTSDrift;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.analysis.VideoPacketScanner;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.VideoPacket;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FindMotorolaLandmine extends GenericVideoScanner<FindMotorolaLandmine.PerStream> {
    DiagnosticSink pw;
    public FindMotorolaLandmine(DiagnosticSink pw) {
	  this.pw = pw;
    }

        @Override
   	public PerStream makeVideoPacketScanner(int PID, int streamID) {
   		return new PerStream(PID, streamID, pw);
   	}

    public void report(PrintWriter pw) {
	  for (PerStream ps : allStreams()) {
		ps.report(pw);
	  }
    }

    /**
     * Runs its own scan with scanners whose complain only sets a flag. rval is a one-element array
     * so the anonymous class can set it. The result is true if any header in any stream was
     * misaligned, and the scan is not stopped early.
     */
    public static boolean quadByteAlignmentProblem(List packets) {
        ScanTransportPackets scanner = new ScanTransportPackets(packets, false);
        final boolean rval[] = { false };
        GenericVideoScanner<PerStream_> gvs = new GenericVideoScanner<PerStream_>() {
            @Override
            public PerStream_ makeVideoPacketScanner(int PID, int streamID) {
                return new PerStream_(PID, streamID) {
                    public void complain(PictureHeader ph, long pictureCount) {
                        rval[0] = true;
                    }
                };
            }
        };
        // The ProgramDecider is given gvs, so the video scanners come from its
        // makeVideoPacketScanner.
        scanner.addCallback(new ProgramAssociationAnalyzer(
                new ProgramDecider(null, gvs, null), null));
        scanner.run();
        return rval[0];
    }

    public static void main(String[] args_array) throws IOException {
        ArrayList<String> argv = new ArrayList<String>(Arrays.asList(args_array));
        boolean stdout = false;
        if ("-stdout".equals(argv.get(0))) {
            argv.remove(0);
            stdout = true;
        }
        String fname = argv.get(0);
        java.io.RandomAccessFile f = new RandomAccessFile(fname, "r");
        FileByteSequence buffer = new FileByteSequence(f, fname);
        List<PacketInterpreter.Numbered> packets
            = new TransportPacketList(null, buffer);
        PrintWriter pw;
        if (stdout) {
            pw = new PrintWriter(System.out);
        } else {
            pw = new PrintWriter(JTextAreaWritable.jigger(Messages.getString("FindMotorolaLandmine.2"))); //$NON-NLS-1$
        }

        // A second argument N limits the check to the first N packets and switches to the
        // yes-or-no mode. subList throws if N exceeds the packet count.
        if (argv.size() > 1) {
            int count =Integer.parseInt(argv.get(1));
            packets = packets.subList(0, count);
            Util.Timer timer = new Util.Timer();
            if (quadByteAlignmentProblem(packets)) {
                pw.println(fname + " has quad byte alignment problems");
            } else {
                pw.println(fname + " is quad byte aligned");
            }
            long elapsed = timer.elapsed();
            pw.println(Util.elapsedTimeReport(packets, elapsed));
            pw.close();
            return;
        }
        // The full scan uses the one-argument ScanTransportPackets constructor, unlike the quick
        // check.
        ScanTransportPackets scanner
            = new ScanTransportPackets(packets);
        DiagnosticSink sink = new CheckPTSDrift.DiagnosticWriterSink(pw);
        FindMotorolaLandmine x = new FindMotorolaLandmine(sink);
        scanner.addCallback(new ProgramAssociationAnalyzer(
            new ProgramDecider(null, x, sink), null));
        Util.Timer timer = new Util.Timer();
        scanner.run();
        long elapsed = timer.elapsed();
        x.report(pw);
        pw.println(Util.elapsedTimeReport(packets, elapsed));
        pw.close();
    }

    public static abstract class PerStream_ implements VideoPacketScanner {
        protected final int pid;
        protected final int streamID;
        protected long lastPacketLength = 0;
        public long pictureCount = 0;
        protected PerStream_(int _pid, int _streamID) {
            pid = _pid;
            streamID = _streamID;
        }
        public void preprocess() {
        }
        /**
         * Garbage bytes between packets count toward the measured distance.
         */
        public void skipGarbage(ByteSequence buffer) {
            lastPacketLength += buffer.getLength();
        }
        public void processVideoPacket(PacketInterpreter pkt,
                MPEGVideoStream.State st) {
            if (pkt instanceof PictureHeader) {
                PictureHeader ph = (PictureHeader) pkt;
                // Tested before this packet's own length is added. For example, a 184-byte
                // VideoPacket followed by a 6-byte packet gives 190, and 190 % 4 = 2, so complain
                // fires. pictureCount is the zero-based index of this header.
                if (lastPacketLength % 4 != 0)
                    complain(ph, pictureCount);
                pictureCount += 1;
            }
            // A VideoPacket restarts the total with its own length; any other packet extends it.
            if (pkt instanceof VideoPacket)
                lastPacketLength = pkt.getLength();
            else
                lastPacketLength += pkt.getLength();
        }
        public abstract void complain(PictureHeader ph, long pictureCount) ;
        public void videoPostprocess() {
       }

    }

    public static class PerStream extends PerStream_ {
	   private DiagnosticSink out;
	   public PerStream(int _pid, int _streamID, DiagnosticSink pw) {
	     super(_pid, _streamID);
	    out = pw;
	   }

       /**
        * The detail gives the header index, the measured distance and the offset where the
        * header's buffer starts. If the packet-number lookup fails, the error is printed and the
        * warning is still sent with a null packet number.
        */
       public void complain(PictureHeader ph, long pictureCount) {
    	   ByteSequence buffer = ph.decoder.buffer;
           String message = "P" + pid + "s" + streamID + ": interval between previous packet and picture header is not divisible by 4"; //$NON-NLS-1$
           String detail = "picture header #" + pictureCount + " [" + lastPacketLength + "] at " + buffer.getTrueOffset(0); //$NON-NLS-1$  //$NON-NLS-1$  //$NON-NLS-1$  //$NON-NLS-1$  //$NON-NLS-1$  //$NON-NLS-1$  //$NON-NLS-1$  //$NON-NLS-1$
           Long packetNumber = null;
		try {
			packetNumber = MPEGTransportPacket.lookupPacketNumber(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
           out.diagnostic(
    	     new DiagnosticSink.WarningDiagnostic(message, detail, packetNumber));
       }
       /**
        * pictureCount includes every header seen, aligned or not.
        */
       public void report(PrintWriter pw) {
	  pw.println("P" + pid + "s" + streamID + ": " + pictureCount + " picture headers"); //$NON-NLS-1$
       }
    }

}
