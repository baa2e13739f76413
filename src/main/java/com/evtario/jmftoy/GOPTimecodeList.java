/*
 * Checks the GOP time codes of every MPEG-1/2 video stream in a transport stream file against the
 * pictures counted between consecutive GOP headers. main hands the file's packets through
 * ProgramAssociationAnalyzer and ProgramDecider to this scanner, which makes one PerStream per PID
 * and stream ID. Each PerStream takes its frame rate from sequence headers and counts fields from
 * picture headers and picture coding extensions; at each GOP header it records a line and
 * compares. report prints the collected lines once the scan is over.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.CheckPTSDrift;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.analysis.DiagnosticsPanel;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.analysis.SEITimecodeList;
import com.evtario.jmftoy.analysis.VideoPacketScanner;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.video.GOPHeaderDecoder;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.video.GOPHeader;
import com.evtario.jmftoy.pi.video.PictureCodingExtension;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.SequenceHeader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the GOP time codes of each MPEG-1/2 video stream and reports, to the DiagnosticSink, each
 * time code that is not the previous one plus the frames counted since. The MPEG-2 counterpart of
 * analysis.SEITimecodeList; repair.SetGOPTimeCodes makes the same check and rewrites the time code.
 */
public class GOPTimecodeList extends GenericVideoScanner<GOPTimecodeList.PerStream> {
    /**
     * Shared by every PerStream; mismatches go here as they are found, while listed lines wait for
     * report.
     */
    DiagnosticSink pw;

    public GOPTimecodeList(DiagnosticSink pw) {
        this.pw = pw;
    }

    @Override
    public PerStream makeVideoPacketScanner(int PID, int streamID) {
        // Called once for each newly seen video stream.
        return new PerStream(PID, streamID, pw);
    }

    public void report(PrintWriter pw) {
        // allStreams yields the PerStream objects made by makeVideoPacketScanner.
        for (PerStream ps : allStreams()) {
            ps.report(pw);
        }
    }

    public static void main(String[] args_array) throws IOException {
        ArrayList<String> argv = new ArrayList<String>(Arrays.asList(args_array));
        boolean stdout = false;
        // "-stdout" is recognised only as the first argument; at least a file name is required.
        if ("-stdout".equals(argv.get(0))) { //$NON-NLS-1$
            argv.remove(0);
            stdout = true;
        }
        String fname = argv.get(0);
        RandomAccessFile f = new RandomAccessFile(fname, "r"); //$NON-NLS-1$
        FileByteSequence buffer = new FileByteSequence(f, fname);
        List<PacketInterpreter.Numbered> packets = new TransportPacketList(null, buffer);
        ScanTransportPackets scanner = new ScanTransportPackets(packets);

        PrintWriter pw;
        DiagnosticSink sink;
        // With -stdout everything goes to System.out; otherwise the complaints go to a diagnostics
        // panel and the list to a text area below it.
        if (stdout) {
            pw = new PrintWriter(System.out);
            sink = new CheckPTSDrift.DiagnosticWriterSink(pw);
        } else {
            JTextAreaWritable taw = new JTextAreaWritable(25, 80);
            pw = new PrintWriter(taw.getConduit());
            sink = DiagnosticsPanel.jigger("GOP timecode list", taw.panelFor()); //$NON-NLS-1$
        }

        GOPTimecodeList x = new GOPTimecodeList(sink);
        // x receives packets only through this program association chain, so it sees just the
        // video streams that chain routes to it.
        scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, x, sink), null));
        Util.Timer timer = new Util.Timer();
        // Runs over the whole file before report, so every stream's lines are complete.
        scanner.run();
        long elapsed = timer.elapsed();
        x.report(pw);
        pw.println(Util.elapsedTimeReport(packets, elapsed));
        // Closing flushes the writer; with -stdout it also closes System.out.
        pw.close();
    }

    /**
     * One per PID and stream, so the counts of different streams never mix.
     */
    public static class PerStream implements VideoPacketScanner {
        final int PID, streamID;
        final DiagnosticSink pw;

        /** 30 until a sequence header gives the frame rate */
        double fps = 30;
        /**
         * Null before the first GOP header, which is only recorded, not checked.
         */
        Util.HMSfd lastGOP = null;
        /**
         * Fields since the last GOP header: a frame picture counts 2, a field picture 1, so two
         * field pictures make one frame.
         */
        long fieldsThisGOP = 0;
        /** one line per GOP header, for report */
        final List<String> lines = new ArrayList<String>();

        public PerStream(int PID, int streamID, DiagnosticSink pw) {
            this.PID = PID;
            this.streamID = streamID;
            this.pw = pw;
        }

        public void preprocess() {
        }

        public void skipGarbage(ByteSequence buffer) {
        }

        public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State st) {
            if (pkt instanceof SequenceHeader) {
                try {
                    // An undecodable frame rate keeps the previous one.
                    fps = ((SequenceHeader) pkt).decoder.getFrameRate();
                } catch (DecodeException e) {
                }
            } else if (pkt instanceof GOPHeader) {
                processGOP(((GOPHeader) pkt).decoder);
            } else if (pkt instanceof PictureHeader) {
                // Every picture header counts as a frame; a following coding extension that marks
                // a field takes one back, so two field pictures give 2 + 2 - 1 - 1 = 2 fields, one
                // frame.
                fieldsThisGOP += 2;
            } else if (pkt instanceof PictureCodingExtension) {
                // picture_structure 1 and 2 are fields, 3 a frame.
                if (3 != ((PictureCodingExtension) pkt).decoder.getPictureStructure()) {
                    fieldsThisGOP -= 1;
                }
            }
        }

        private void processGOP(GOPHeaderDecoder decoder) {
            int timeCode = decoder.getTimeCode();
            // Appears both in the listed line and as the diagnostic's location; it may be null.
            Long packetNumber = SEITimecodeList.PerStream.packetNumberOrNull(decoder.buffer);
            // Halved with rounding down, so a stray unpaired field is dropped: 5 fields give 2
            // frames.
            long frames = fieldsThisGOP / 2;
            lines.add(pidStreamTag() + ": " + GOPHeader.interpretTimeCode(timeCode) + "  (packet #" + packetNumber + ")" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + ((null == lastGOP) ? "" : ", " + frames + " frames after the previous GOP")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // Converted at the current fps, so a sequence header that comes before this GOP sets
            // the rate used here.
            Util.HMSfd next = Util.HMSfd.parseGOPtimeCode(timeCode, fps);
            try {
                // The first GOP has no predecessor and is taken as it is.
                if (null != lastGOP && lastGOP.frameNumber() + frames != next.frameNumber()) {
                    pw.diagnostic(new DiagnosticSink.ErrorDiagnostic(
                            pidStreamTag() + ": GOP timecode does not match frame count", //$NON-NLS-1$
                            next + " != " + lastGOP + " + " + frames + " frames", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            packetNumber));
                }
            } catch (IllegalArgumentException e) {
                // drop_frame_flag set at a rate other than 29.97
                pw.diagnostic(new DiagnosticSink.ErrorDiagnostic(e, packetNumber));
            }
            // The time code read, not the predicted one, is the base for the next GOP, so a single
            // jump is reported once.
            lastGOP = next;
            // Counting starts again with this GOP's pictures.
            fieldsThisGOP = 0;
        }

        private String pidStreamTag() {
            return "P" + PID + "s" + streamID; //$NON-NLS-1$ //$NON-NLS-2$
        }

        public void videoPostprocess() {
        }

        public void report(PrintWriter pw) {
            for (String line : lines) {
                pw.println(line);
            }
            // The count includes the first GOP, which has nothing to be compared with.
            pw.println(pidStreamTag() + ": " + lines.size() + " GOP headers"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
