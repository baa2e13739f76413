/*
 * Splits a byte stream into DVB A045 messages, one per call, numbering each. Where the bytes at
 * the cursor do not start a valid message, the span up to the next plausible message start becomes
 * one BogusPacket or ExceptionNode, so the scan always moves forward and resynchronises.
 */
package com.evtario.jmftoy.pi.opencas;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.IOException;

public class DVB_A04Iterator extends CachingIterator<PacketInterpreter.Numbered> {
    protected long cursor = 0;
    protected ByteSequence buffer;
    long index = 0;
    
    public DVB_A04Iterator(ByteSequence buffer) {
        this.buffer = buffer;
    }
    
    @Override
    protected PacketInterpreter.Numbered manufactureForCache() {
        // Null once the cursor has passed the last byte; index is not advanced in that case
        // because this return comes before the try.
        if (!buffer.hasByteAt(cursor))
            return null;
        
        try {
            Exception boom = null;
            
            try {
                if (2 == buffer.getByte(cursor)) {
                    GenericMessage rval = new GenericMessage(null, new ShiftedSequence(buffer, cursor), index);
                    cursor += rval.getLength();

                    return rval;
                }
            } catch (Exception e) {
                boom = e;
            }

            // Searching from cursor + 1 guarantees the skipped span is at least one byte, even
            // when the byte at the cursor is itself 2.
            long nextGoodPacket = findNextGoodPacket(buffer, cursor + 1);
            ByteSequence subBuffer = new Subsequence(buffer, cursor, nextGoodPacket - cursor);
            
            PacketInterpreter.Numbered rval;
            if (boom == null) {
                rval =  new BogusPacket("did not start with magic number 2", null, subBuffer, index);
            } else {
                rval = new ExceptionNode(null, index, boom, subBuffer);
            }
            cursor = nextGoodPacket;
            
            return rval;
        } finally {
            index++;
        }
    }
    /**
     * Returns the first position from start holding 2 whose length, 5 plus the value read by
     * integer(24, 16), fits inside the buffer; e.g. a value of 10 needs byte scan + 14. Fewer than
     * five bytes left ends the search at the buffer length, and read errors just move on.
     */
    public static long findNextGoodPacket(ByteSequence buffer, long start) {
        long scan;
        for (scan = start; buffer.hasByteAt(scan); scan++) {
            if (!buffer.hasByteAt(scan + 4)) {
                return buffer.getLength();
            }
            try {
                if (2 != buffer.getByte(scan)) {
                    continue;
                }

                int length = 5 + new CommonDecoder(new ShiftedSequence(buffer, scan)).integer(24, 16);

                if (!buffer.hasByteAt(scan + length - 1)) {
                    continue;
                }

                return scan;
            } catch (IOException e) {
            }
        }

        return scan;
    }
}
