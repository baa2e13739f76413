package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.IOException;
import java.util.List;

/** Given a base list of all packets in the stream and a
 * PID, I produce a "de-framed" sequence of packets: the payloads
 * of that PID's packets, from one payload unit start to the next,
 * are cooked into one contiguous sequence of bytes. */
public class PUSIIterator<T extends PacketInterpreter.Numbered> extends CachingIterator<PacketInterpreter.Numbered> {
    PacketInterpreter parent;
    List<T> base;
    int cursor;
    protected int pid;
    boolean eof;
    long nextPacketNumber;

    public PUSIIterator(List<T> base, PacketInterpreter parent, int pid) {
        cursor = 0;
        eof = false;
        nextPacketNumber = 0L;
        this.base = base;
        this.parent = parent;
        this.pid = pid;
    }

    /**
     * Returns null once the base list is exhausted, and sets eof.
     */
    protected PacketInterpreter.Numbered manufactureForCache() {
        FrankensteinByteSequence fbs = new FrankensteinByteSequence();
        MPEGTransportPacket pkt;
        try {
           // scan to 1st valid packet with payload whose PID is mine
            for(;;) {
                PacketInterpreter pi = (PacketInterpreter) base.get(cursor);
                if (pi instanceof MPEGTransportPacket) {
                    pkt = (MPEGTransportPacket) pi;
                    if (pkt.decoder.getPID()==pid && pkt.decoder.hasPayload()) break;
                }
                ++cursor;
            }
       // end-of-stream - time to bug out.
        } catch (IndexOutOfBoundsException e) {
            eof = true;
            return null;
        }

        try {
            try {
                fbs.add(pkt.decoder.getPayloadBuffer());
                // Moving past the start packet keeps the scan from stopping on it.
                ++cursor;

                // gather payload up to the next payload unit start
                scanTillPUSI(fbs);
                // Only a gob that began on a payload unit start is whole; one that began mid-unit
                // is the stream's leading fragment.
                if (pkt.getPayloadUnitStartIndicator()) return new HexDump("PUSI payload gob", parent, fbs, nextPacketNumber);
                return new BogusPacket("initial garbage", parent, fbs, nextPacketNumber);
            } catch (Exception e) {
                e.printStackTrace();
                return new BogusPacket("fractured payload", parent, fbs, nextPacketNumber);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return pkt;
        } finally {
        	// Every gob returned from this block takes the next number, including the fallback
        	// packets; the end-of-stream null does not.
        	++nextPacketNumber;
        }
    }

    /**
     * Leaves the cursor on the next start packet for this PID, so the following call begins there;
     * at end of list the bytes gathered so far are kept.
     */
    private void scanTillPUSI(FrankensteinByteSequence fbs) throws IOException, DecodeException
    {
        try {
            while (!eof) {
            	PacketInterpreter.Numbered pi;
                for(;;) {
                    pi = base.get(cursor);
                    if (pi instanceof MPEGTransportPacket) break;
                    ++cursor;
                }
                MPEGTransportPacket pkt = (MPEGTransportPacket) pi;
                int packetPid = pkt.decoder.getPID();
               // next valid packet not of any interest - disregard
                if (packetPid!=pid) {
                    ++cursor;
                    continue;
                }
               // next packet starts a new payload unit - stop here
                if (pkt.getPayloadUnitStartIndicator()){ return; }
               // this is part of the same payload unit
                if (pkt.decoder.hasPayload()) fbs.add(pkt.decoder.getPayloadBuffer());
                ++cursor;
            }
        } catch (IndexOutOfBoundsException e) {
            eof = true;
        }
    }
}
