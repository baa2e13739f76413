/*
 * Decodes a splice time whose length depends on its first bit: the constructor trims the buffer to
 * five bytes when that flag is set, or to one byte otherwise.
 */
package com.evtario.jmftoy.decoders.scte35;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;

public class SpliceTimeDecoder extends CommonDecoder {
    
    public SpliceTimeDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
        
        if (getTimeSpecifiedFlag()) {
            shrinkBuffer(5);
        } else {
            shrinkBuffer(1);
        }
    }

    public boolean getTimeSpecifiedFlag() {
        return bit(0);
    }

    /**
     * Reads bits 7 to 39 whether or not the flag is set.
     */
    public TimeStamp getPTSTime() throws DecodeException {
        return new TimeStamp(long_(7, 33));
    }
    
}
