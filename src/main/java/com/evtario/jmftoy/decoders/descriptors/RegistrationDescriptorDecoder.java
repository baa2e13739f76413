/*
 * Reads a registration descriptor: a 32-bit format identifier at byte 2, returned as a long, which
 * holds any unsigned 32-bit value, and the bytes from offset 6 on as a Subsequence view of the
 * trimmed buffer.
 */
package com.evtario.jmftoy.decoders.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class RegistrationDescriptorDecoder extends ProgramDescriptorDecoder
{
    public static final int TAG = 5;

    public RegistrationDescriptorDecoder( ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
    }

    public long getFormatIdentifier()
    {
        return long_(16,32);
    }

    public ByteSequence getAdditionalIdentificationInfo()
    {
        return new Subsequence(buffer,6);
    }
}
