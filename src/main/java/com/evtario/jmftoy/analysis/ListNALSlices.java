/*
 * Prints one line for each pic-timing SEI and each decoded H.264 slice of the video stream in a
 * transport stream file, in stream order. It locates the H.264 PID and its PES stream ID,
 * reassembles that stream's PES payload into a byte sequence, and walks it as NAL units.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.GrepStreamByteSequence2;
import com.evtario.jmftoy.PESIterator2;
import com.evtario.jmftoy.decoders.h264.SliceHeaderDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.h264.H264Iterator;
import com.evtario.jmftoy.pi.h264.NALSlice;
import com.evtario.jmftoy.pi.h264.SEI;
import com.evtario.jmftoy.pi.h264.SEIPicTiming;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * <p>
 * This tool lists all h.264 slices, with information from their headers.
 * </p>
 *
 */
public class ListNALSlices {
    /**
     * Blocks instantiation, since only the static main is used.
     */
    private ListNALSlices() {
        throw new UnsupportedOperationException();
    }

    /**
     * argv[0] must name the file. Slices whose header was not decoded are skipped. Each slice line
     * gives frame_num and sh.poct0.picOrderCntLsb separated by a tab.
     */
    public static void main(String[] argv) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(argv[0], "r");

        TransportPacketBag bag = new TransportPacketBag(new FileByteSequence(raf, argv[0]));
        int videoPid = PictureHunter.findH264PID(bag, 10000000);
        Iterator<PacketInterpreter.Numbered> pes = new PESIterator2(null, bag, videoPid);
        int streamId = PictureHunter.findVideoStream(bag, videoPid);
        Iterator<PacketInterpreter> nals = new H264Iterator(new GrepStreamByteSequence2(streamId, pes));

        PrintWriter pw = new PrintWriter(System.out);
        while (nals.hasNext()) {
            PacketInterpreter x = nals.next();
            if (x instanceof SEI) {
                Enumeration en = x.children();
                while (en.hasMoreElements()) {
                    Object y = en.nextElement();
                    if (y instanceof SEIPicTiming) {
                        SEIPicTiming pt = (SEIPicTiming) y;
                        pw.println("pic_timing = " + pt.timeCode());
                    }
                }
            } else if (x instanceof NALSlice) {
                NALSlice sl = (NALSlice) x;
                if (sl.sliceHeader == null)
                    continue;
                SliceHeaderDecoder sh = sl.sliceHeader.dec;
                pw.println("slice_header : " + sh.frameNum + "\t" + sh.poct0.picOrderCntLsb);
            }
        }
        // The writer was created without auto-flush, so its output reaches System.out only here.
        pw.flush();
    }
}
