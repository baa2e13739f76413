/*
 * Reads an STD descriptor. The constructor accepts only a descriptor_length of exactly 1, which
 * makes a 3-byte descriptor whose last bit, bit 23, holds the leak valid flag.
 */
package com.evtario.jmftoy.decoders.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class STDDescriptorDecoder extends ProgramDescriptorDecoder
{
    public static final int TAG = 17;

    public STDDescriptorDecoder( ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
        if( getDescriptorLength() != 1 ) throw new DecodeException("STD_descriptor must have descriptor_length=3, not" + getDescriptorLength(),buffer);
    }

    public boolean getLeakValidFlag()
    {
        return bit(23);
    }
}
