/*
 * Reads a fixed-size descriptor whose only field is the 16-bit data broadcast id, held in the two
 * bytes that follow the two header bytes.
 */
package com.evtario.jmftoy.decoders.descriptors.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.ProgramDescriptorDecoder;

public class DataBroadcastIdDescriptorDecoder extends ProgramDescriptorDecoder {
    public static final int TAG = 0x66;

    public DataBroadcastIdDescriptorDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer, 4);
    }

    public int getDataBroadcastId() {
        return integer(16, 16);
    }
}
