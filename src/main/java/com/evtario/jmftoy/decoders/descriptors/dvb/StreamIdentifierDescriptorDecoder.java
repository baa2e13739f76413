/*
 * Reads a three-byte descriptor that carries a single component tag, held in the byte after the
 * two header bytes, at bit offset 16.
 */
package com.evtario.jmftoy.decoders.descriptors.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.ProgramDescriptorDecoder;

public class StreamIdentifierDescriptorDecoder extends ProgramDescriptorDecoder {
    public static final int TAG = 0x52;

    public StreamIdentifierDescriptorDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer, 3);
    }

    public int getComponentTag() {
        return integer(16, 8);
    }
}
