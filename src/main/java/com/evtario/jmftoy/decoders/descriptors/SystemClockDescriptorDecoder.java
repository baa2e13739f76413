/*
 * Reads a system clock descriptor after checking that at least 4 bytes remain once trimmed. It
 * holds an external clock reference flag at bit 16, a 6-bit accuracy integer at bit 18 after
 * skipping bit 17, and a 3-bit accuracy exponent at bit 24.
 */
package com.evtario.jmftoy.decoders.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class SystemClockDescriptorDecoder extends ProgramDescriptorDecoder
{
    public static final int TAG = 11;

    public SystemClockDescriptorDecoder( ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
        throwIfTooSmall(4,SystemClockDescriptorDecoder.class.getSimpleName());
    }

    public boolean getExternalClockReferenceIndicator()
    {
        return bit(16);
    }

    public int getClockAccuracyInteger()
    {
        return integer(18,6);
    }

    public int getClockAccuracyExponent()
    {
        return integer(24,3);
    }
}
