/*
 * Presents the payloads of one PID's transport packets as a single lazily filled byte sequence.
 * Each anotherBuffer call pulls packets from the bag at the cursor and returns the next matching
 * payload.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An on-demand demultiplexer for a PID
 *
 */
public class GrepPIDByteSequence extends LazyByteSequence {
    protected TransportPacketBag bag;
    protected long cursor;
    protected int PID;
    
    public GrepPIDByteSequence(TransportPacketBag bag, int PID) {
        cursor = 0;
        this.bag = bag;
        this.PID = PID;
    }
    
    public GrepPIDByteSequence(TransportPacketBag bag, int PID, long cursor) {
        this.bag = bag;
        this.cursor = cursor;
        this.PID = PID;
    }
    
    @Override
    protected ByteSequence anotherBuffer() throws IOException {
        while (true) {
            MPEGTransportPacketDecoder pkt = bag.findPacketAt(cursor);
            // The cursor moves just past the last byte of the packet actually found, so skipped
            // packets are not visited again. The loop ends only by returning a payload or by an
            // exception from findPacketAt.
            cursor = pkt.buffer.getTrueOffset(pkt.getLength()-1) + 1;
            if (pkt.getPID() == PID && pkt.hasPayload()) {
                try {
                    return pkt.getPayloadBuffer();
                } catch (DecodeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static void main(String[] argv) throws IOException {
        TransportPacketBag bag = new TransportPacketBag(new FileByteSequence(new RandomAccessFile(argv[0], "r"), argv[0]));
        int pid = Integer.parseInt(argv[1]);
        GrepPIDByteSequence x = new GrepPIDByteSequence(bag, pid);
        for (long scan = 0; x.hasByteAt(scan); scan++) {
            System.out.write(x.getByte(scan));
        }
        System.out.flush();
    }
}
