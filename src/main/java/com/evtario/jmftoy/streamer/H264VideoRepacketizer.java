/*
 * Splits buffered H.264 PES payload into access units at access unit delimiter NAL units and hands
 * each to the sink with the PTS and DTS in force. process appends payload and scans only once a
 * PTS is known. It picks up the new packet's timestamps after scanning, so bytes already buffered
 * go out with the earlier timestamps.
 */
package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.h264.NALUnit;

import java.io.IOException;

public class H264VideoRepacketizer extends Repacketizer
{
    protected M2VideoRepacketizer.AccessUnitSink multiplexer;

    protected TimeStamp currPTS = null,
                        currDTS = null;

    /**
     * Scan position within the buffer, kept across calls so bytes are not rescanned.
     */
    protected int cursor = 0; 

    private int pid;

    private boolean landmine = false;

    public H264VideoRepacketizer(M2VideoRepacketizer.AccessUnitSink sink, int pid)
    {
        this.multiplexer = sink;
        this.pid = pid;
    }

    public void process(ElementaryPacketDecoder pkt) throws DecodeException, IOException 
    {
        ByteSequence buf = pkt.getPayloadBuffer();
        addToBuffer(buf);
        if (null != currPTS) {
            extractAccessUnit();
        }
        if (pkt.hasPTS()) {
            currPTS = pkt.getPTS();
            if (pkt.hasDTS()) {
                currDTS = pkt.getDTS();
            }
        }
    }

    private void extractAccessUnit()
    {
        // Needs four bytes ahead: three for the start code and one for the NAL header.
        while (cursor + 3 < bytesInBuffer()) {
            if (atPictureBoundary(cursor)) { 
                // A delimiter at index 0 starts the buffered unit and is not a split point.
                if (cursor > 0) {
                    sendAccessUnit(cursor);
                }
            }
            ++cursor;
        }
    }

    private void sendAccessUnit(int count)
    {
        if (null != currDTS && 603594 == currDTS.asLong()) {
            System.err.println("foo");
        }
        try {
            multiplexer.sendVideoAccessUnit(pid, currPTS, currDTS, subBuffer(count));
            // Cleared after each send, so further units split in the same pass carry null
            // timestamps.
            currPTS = currDTS = null;
            burnBytes(count);
            // When called from extractAccessUnit, cursor equals count, so this gives 1 and steps
            // past the delimiter now at index 0.
            cursor = (cursor - count) + 1;  
        }
        catch (Exception e) {
            // If the sink throws, the bytes stay buffered and the cursor is unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public void flush()
    {
        // Sends every remaining byte as the last unit before flushing the sink.
        sendAccessUnit(this.bytesInBuffer());
        this.multiplexer.flushVideoAccessUnits();
    }

    // an access unit delimiter NAL unit (type 9) marks a picture boundary
    private boolean atPictureBoundary(int idx)
    {
        if (idx + 3 >= bytesInBuffer()) {
            return false;
        }
        if (!atStartCode(idx)) {
            return false;
        }
        int unitType = NALUnit.nalUnitType(new ByteArraySequence(buffer, idx + bufferOffset, bufferLength - idx));
        switch (unitType) {
            case 9:
                return true;
            default:
                break;
        }
        return false;
    }

    private boolean atStartCode(int idx) 
    {
        return getByteAt(idx) == 0
            && getByteAt(idx+1) == 0
            && getByteAt(idx+2) == 1;
    }

}
