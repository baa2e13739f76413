/*
 * Prints a running list of the GOP and picture structure of the video in an MPEG transport file.
 * main wraps the file in a transport packet list and hands it to a ScanTransportPackets scanner.
 * It registers a ProgramAssociationAnalyzer whose ProgramDecider is given this lister, runs the
 * scan, then flushes the output and prints timing. For each video stream the lister creates a
 * PerStream scanner, and all of them write to the lister's single PrintWriter. A GOP header or
 * picture header starts a new output line, and a following picture coding extension is appended to
 * that picture's line.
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
import com.evtario.jmftoy.pi.video.PictureHeader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Extract some details about the encoded video stream.  Picture headers,
 * GOP headers and Picture Coding Extensions are reported.
 */
public class ListPictureStructure extends GenericVideoScanner<ListPictureStructure.PerStream> {
    /**
     * Shared by every PerStream this lister creates, so output from several video streams
     * interleaves; only main flushes it.
     */
    protected PrintWriter pw;

    // ----------------------------------------------------------------------

    public ListPictureStructure(PrintWriter pw) {
        this.pw = pw;
    }

    // ----------------------------------------------------------------------

    /**
     * [-stdout] file.mpg - print details about the picture headers and
     * picture coding extensions.  With &quot;-stdout&quot;, print to
     * standard output, otherwise popup a window.
     *
     * @param args "-stdout"(optional) then the name of the MPEG file.
     */
    public static void main(String[] args) throws IOException {
        LinkedList<String> arguments = new LinkedList(Arrays.asList(args));
        boolean dostdout = false;
        {
            // With no arguments getFirst throws NoSuchElementException; with only "-stdout", the
            // removeFirst below throws instead.
            String first = arguments.getFirst();
            if ("-stdout".equals(first)) {
                dostdout = true;
                arguments.removeFirst();
            }
        }
        String fname = arguments.removeFirst();
        RandomAccessFile file = new RandomAccessFile(fname, "r");
        FileByteSequence buffer = new FileByteSequence(file, fname);
        List packets = new TransportPacketList(null, buffer);
        ScanTransportPackets scanner = new ScanTransportPackets(packets);
        PrintWriter pw;
        if (dostdout) {
            pw = new PrintWriter(System.out);
        } else {
            // Without -stdout the text goes to a window titled "list picture structure" instead of
            // the console.
            pw = new PrintWriter(JTextAreaWritable.jigger("list picture structure"));
        }
        ListPictureStructure lister = new ListPictureStructure(pw);
        // The decider receives this lister and asks it, through makeVideoPacketScanner, for a
        // scanner per video stream found.
        scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, lister, null), null));
        Util.Timer timer = new Util.Timer();
        scanner.run();
        // System.out here is wrapped without autoflush, so the flush must come before the direct
        // println calls, or the report could appear before the picture list.
        pw.flush();
        System.out.println();
        long elapsed = timer.elapsed();
        System.out.println(Util.elapsedTimeReport(packets, elapsed));
    }
    // ----------------------------------------------------------------------

    @Override
    public PerStream makeVideoPacketScanner(int PID, int streamID) {
        // One PerStream per video PID and stream id, each bound to the lister's shared writer.
        return new PerStream(PID, streamID, pw);
    }
    // ----------------------------------------------------------------------

    /**
     * The per-stream state.
     */
    public static class PerStream implements VideoPacketScanner {
        protected final int pid;
        protected final int streamID;
        protected long lastPacketLength = 0;
        protected final PrintWriter pw;
        public PerStream(int pid, int streamID, PrintWriter pw) {
            this.pw = pw;
            this.pid = pid;
            this.streamID = streamID;
        }
        public void preprocess() {
            // nothing
        }
        public void skipGarbage(ByteSequence buffer) {
            // Counts bytes the scanner skipped as garbage for this stream.
            lastPacketLength += buffer.getLength();
        }
        public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State st) {
            if (pkt instanceof GOPHeader) {
                // Each GOP header starts a new line; the pictures that follow go on their own
                // lines below it.
                pw.print("\nGOP"); 
            }
            else if (pkt instanceof PictureHeader) {
                PictureHeader ph = (PictureHeader)pkt;
                char ch;
                // picture_coding_type 1, 2 and 3 map to I, P and B; any other value prints '?'.
                // For example, type 2 with temporal reference 5 prints a line "DTS=<dts> P 5".
                switch (ph.decoder.getPictureCodingType()) {
                    case 1 : ch = 'I'; break;
                    case 2 : ch = 'P'; break;
                    case 3 : ch = 'B'; break;
                    default: ch = '?'; break;
                }
                pw.print("\nDTS=" + ph.DTS + " " +  ch + " " + ph.decoder.getTemporalReference());
            }
            else if (pkt instanceof PictureCodingExtension) {
                PictureCodingExtension pce = (PictureCodingExtension)pkt;
                char ch;
                // picture_structure 1, 2 and 3 are top field, bottom field and frame, printed as
                // t, b and f.
                switch (pce.decoder.getPictureStructure()) {
                    case 1 : ch = 't'; break;
                    case 2 : ch = 'b'; break;
                    case 3 : ch = 'f'; break;
                    default: ch = '?'; break;
                }
                // No newline is printed, so this lands on the current picture line, e.g. " /fr
                // intra_vlc_format=t" for a frame picture that repeats its first field.
                pw.print(" /" + ch);
                if (pce.decoder.getRepeatFirstField())
                    pw.print('r');
                if (pce.decoder.getIntraVLCFormat())
                    pw.print(" intra_vlc_format=t");
                else
                    pw.print(" intra_vlc_format=f");
            }
        }
        public void videoPostprocess() {
            
        }
    }
}
