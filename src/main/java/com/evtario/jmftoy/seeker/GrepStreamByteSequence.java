/*
 * Presents the payloads of PES packets with one stream ID as a single lazily filled byte sequence.
 * The packets come from a PES iterator, either built over a byte sequence or supplied by the
 * caller. guessStreamID picks that ID by scanning for the first video-range PES packet. main
 * chains this class over a GrepPIDByteSequence to extract one PES stream from one transport PID.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.PESIterator;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.pi.MPEGElementaryStream;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * An on-demand demultiplexer for an ES within a PES packet.
 *
 */
public class GrepStreamByteSequence extends LazyByteSequence {
    protected Iterator<PacketInterpreter.Numbered> src;
    protected int streamID;
    
    public GrepStreamByteSequence(ByteSequence src, int streamID) {
        this.src = new PESIterator(null, src);
        this.streamID = streamID;
    }
    
    public GrepStreamByteSequence(Iterator<PacketInterpreter.Numbered> src, int streamID) {
        this.src = src;
        this.streamID = streamID;
    }
    
    /**
     * Looks only at start codes found before cursor reaches 1024000 and throws EOFException when
     * none matches or input runs out. The same parser state object is passed to every getPESPacket
     * call.
     */
    public static int guessStreamID(ByteSequence src) throws IOException {
        long cursor = 0;
        MPEGElementaryStream.State state = new MPEGElementaryStream.State();
        while (cursor < 1024000) {
            long start = Util.findNextPESStartCode(src, cursor);
            
            // eventually we'll run out of input
            if (!src.hasByteAt(start+3)) throw new EOFException("out of packets");
            
            PacketInterpreter pi = MPEGElementaryStream.getPESPacket(null, new ShiftedSequence(src, start), state);

            // The next search starts at the end of the packet just parsed.
            cursor = start + pi.getLength();
            if (pi instanceof PESPacket) {
                PESPacket pkt = (PESPacket) pi;
                int streamID = pkt.getStreamID();
                // stream ids 0xE0-0xEF, or 0xFD
                if (    (streamID >= 224
                            && streamID < 240)
                        || (streamID == 253))
                    return streamID;
            }
        }
        throw new EOFException("out of packets");
    }

    @Override
    protected ByteSequence anotherBuffer() throws IOException {
        // Skips non-PES items and PES packets with other stream IDs; the debug call for the latter
        // prints nothing. When the iterator is used up, it throws EOFException instead of
        // returning.
        while (src.hasNext()) {
            PacketInterpreter pi = src.next();
            if (pi instanceof PESPacket) {
                PESPacket pkt = (PESPacket) pi;
                if (pkt.getStreamID() == streamID) return pkt.getPayloadBuffer();
                else debug(Messages.getString("GrepStreamByteSequence.2") + streamID); //$NON-NLS-1$
            }
        }
        
        throw new EOFException("out of PES packets");
    }
    
    // debug output is disabled
    private static void debug(String s) {
    }
    
    public static void main(String[] argv) throws IOException {
        String fname = argv[0];
        int pid = Integer.parseInt(argv[1]);
        int streamID = Integer.parseInt(argv[2]);
        
        TransportPacketBag bag = new TransportPacketBag(new FileByteSequence(new RandomAccessFile(fname, "r"), fname));
        GrepPIDByteSequence x = new GrepPIDByteSequence(bag, pid);
        // Transport payloads for the PID are parsed again as PES packets, and only streamID's
        // payload bytes are written to stdout.
        GrepStreamByteSequence y = new GrepStreamByteSequence(x, streamID);
        for (long scan = 0; y.hasByteAt(scan); scan++) {
            System.out.write(y.getByte(scan));
        }
        System.out.flush();
    }
}
