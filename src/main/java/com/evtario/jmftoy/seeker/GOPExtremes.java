/*
 * Finds the first and last GOP timecodes on a transport stream's video PID. It scans 188-byte
 * packets forward from the start and then backward from the end. Only packets that start a payload
 * unit on that PID are searched, and their payload is scanned for MPEG start codes until a GOP
 * header yields a timecode. The last timecode is then advanced by the number of payload-unit
 * starts that follow it, and both are returned as a pair, or null if either search fails.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.Util.HMSfd;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.video.GOPHeaderDecoder;
import com.evtario.jmftoy.decoders.video.SequenceHeaderDecoder;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Figure out the first and last timecode in a program.
 */
public class GOPExtremes {
    
    /**
     * Look for a GOP timecode in the payload of a packet.
     */
    public static HMSfd maybeGOPAt(MPEGTransportPacketDecoder pkt, long cursor) throws DecodeException, IOException {
        HMSfd rval = maybeTimecodeIn(pkt.getPayloadBuffer());
        return rval;
    }
    
    /**
     * Checks start codes in order: a sequence header updates the frame rate, and the first GOP
     * header returns its timecode at that rate, which is 30.0 if no sequence header came before
     * it. Returns null once a start code's fourth byte lies past the end of the buffer.
     */
    public static HMSfd maybeTimecodeIn(ByteSequence buffer) {
        long scan = 0;
        double fps = 30.0;
        while (true) {
            long x = Util.findNextStartCode(buffer, scan);
            if (!buffer.hasByteAt(x+3)) return null;
            try {
                int startCode = buffer.getUnsignedByte(x+3);
                
                if (startCode == 179) { // sequence header
                    SequenceHeaderDecoder seq = new SequenceHeaderDecoder(new ShiftedSequence(buffer, x));
                    fps = seq.getFrameRate();
                }
                else if (startCode == 184) { // group start
                    GOPHeaderDecoder gop = new GOPHeaderDecoder(new ShiftedSequence(buffer, x));
                    return Util.HMSfd.parseGOPtimeCode(gop.getTimeCode(), fps);
                }
            } catch (Exception e) {
                // A decode error is printed, and the scan moves past that start code.
                e.printStackTrace();
            }
            scan = x + 4;
        }
    }

    public static HMSfd[] extremeGOPs(TransportPacketList packets, TransportPacketBag bag) throws IOException {
        int videoPid = PictureHunter.findVideoPID(packets, 100000);
        long early = 0;
        HMSfd firstGOP = null;
        while (firstGOP == null && early < bag.getStreamLength()) {
            MPEGTransportPacketDecoder pkt = bag.findPacketAt(early);
            if (pkt.getPID() == videoPid && pkt.getPayloadUnitStartIndicator()) {
                try {
                    firstGOP = maybeGOPAt(pkt, early);
                } catch (DecodeException e) {
                    e.printStackTrace();
                }
            }
            // Advances from the offset where the packet was actually found, so a resynchronized
            // match is not scanned twice.
            early = pkt.buffer.getTrueOffset(0) + 188;
        }
        if (firstGOP == null) return null;
        
        long late = bag.getStreamLength()-188;
        HMSfd lastGOP = null;
        // Walks backward one packet at a time, stopping at the packet that held the first GOP,
        // which starts at early - 188.
        while (early - 188 <= late) {
            MPEGTransportPacketDecoder pkt = bag.findPacketAtOrBefore(late);
            if (pkt.getPID() == videoPid && pkt.getPayloadUnitStartIndicator()) {
                try {
                    lastGOP = maybeGOPAt(pkt, late);
                    if (lastGOP != null) break;
                } catch (DecodeException e) {
                    e.printStackTrace();
                }
            }
            late = pkt.buffer.getTrueOffset(0) - 188;
        }
        if (lastGOP == null) return null;
        
        // we've found the last GOP. now let's see how many frames it contains.
        int framesLastGop = 0;
        try {
            // late still points at the packet holding the last GOP header, so that packet is
            // counted too, hence the -1. Each payload-unit start on the video PID counts as one
            // frame; for example, timecode frame 1000 followed by 12 counted starts gives frame
            // 1011.
            for (long mopUp = late; mopUp < bag.getStreamLength(); ) {
                MPEGTransportPacketDecoder pkt = bag.findPacketAt(mopUp);
                if (pkt.getPID() == videoPid && pkt.getPayloadUnitStartIndicator()) framesLastGop++;
                mopUp = pkt.buffer.getTrueOffset(0) + 188;
            }
        } catch (IOException e) { // keep the count gathered so far
        }
        lastGOP = new HMSfd(lastGOP.frameNumber() + framesLastGop - 1, lastGOP.fps, lastGOP.dropFrame);
        
        return new HMSfd[] { firstGOP, lastGOP };
    }

    public static void main(String[] argv) throws IOException {
        FileByteSequence buffer = new FileByteSequence(new RandomAccessFile(argv[0], "r"), argv[0]);
        TransportPacketList packets = new TransportPacketList(null, buffer);

        TransportPacketBag bag = new TransportPacketBag(buffer);
        HMSfd[] result = extremeGOPs(packets, bag);
        if (result == null) System.out.println("no GOPs found");
        else {
            System.out.println(" first: " + result[0]);
            System.out.println(" last: " + result[1]);
        }
    }

}
