/*
 * Wraps a descriptor identified only by its tag constant; it adds no fields of its own and reads
 * everything through the superclass.
 */
package com.evtario.jmftoy.decoders.descriptors.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.ProgramDescriptorDecoder;

public class ETVIntegratedSignalingDescriptorDecoder extends ProgramDescriptorDecoder {
    public static final int TAG = 0xa2;

    public ETVIntegratedSignalingDescriptorDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
    }
}
