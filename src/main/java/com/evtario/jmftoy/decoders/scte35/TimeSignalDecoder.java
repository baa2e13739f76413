/*
 * Decodes and builds time-signal commands that hold one splice time. Bit 0 flags a PTS; when set,
 * the PTS fills bits 7 to 39 of a five-byte body, and otherwise the body is one byte. fabricate
 * writes that layout through a CommonDecoder over a new array, and the constructor trims to the
 * same two lengths.
 */
package com.evtario.jmftoy.decoders.scte35;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;

public class TimeSignalDecoder extends CommonDecoder {
    
    public static final int SPLICE_COMMAND_TYPE = 0x06;
    
    public TimeSignalDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
        
        if (getTimeSpecifiedFlag()) {
            shrinkBuffer(5);
        } else {
            shrinkBuffer(1);
        }
    }

    public static ByteSequence fabricate(TimeStamp ptsTime) {
        if (ptsTime == null) {
            // With no time the result is the single byte 0x7F: the flag bit is clear and the next
            // seven bits are set.
            return new ByteArraySequence(new byte[] { (byte)0x7F });
        } else {
            byte[] rval_ = new byte[5];
            final ByteSequence rval = new ByteArraySequence(rval_);
            final CommonDecoder dec = new CommonDecoder(rval);
            dec.setBit(0, true);
            dec.setInteger(1, 6, 0x3F);
            dec.setLong(7, 33, ptsTime.asLong());
            return rval;
        }
    }
    
    public boolean getTimeSpecifiedFlag() {
        return bit(0);
    }

    public TimeStamp getPTSTime() {
        // Returns null when the flag is clear, which matches the one-byte form that fabricate
        // writes for a null time.
        if (getTimeSpecifiedFlag()) {
            return new TimeStamp(long_(7, 33));
        } else {
            return null;
        }
    }
}
