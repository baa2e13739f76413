/*
 * Wraps a splice-schedule command buffer and reads its splice count from the first byte. The
 * buffer is not trimmed, so it keeps whatever length the caller passed in.
 */
package com.evtario.jmftoy.decoders.scte35;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpliceScheduleCommandDecoder extends CommonDecoder {
    
    public List splices = new ArrayList<>();
    
    public static final int SPLICE_COMMAND_TYPE = 0x04;
    
    public SpliceScheduleCommandDecoder(ByteSequence buffer) throws DecodeException, IOException {
        super(buffer);
    }

    public int getSpliceCount() {
        return integer(0, 8);
    }
}
