/*
 * Reads a smoothing buffer descriptor with two 22-bit fields: the leak rate at bit 18 and the size
 * at bit 42, each preceded by 2 skipped bits.
 */
package com.evtario.jmftoy.decoders.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class SmoothingBufferDescriptorDecoder extends ProgramDescriptorDecoder
{
    public static final int TAG = 16;

    public SmoothingBufferDescriptorDecoder( ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
    }

    public int getSBLeakRate()
    {
        return integer(18,22);
    }

    public int getSBSize()
    {
        return integer(42,22);
    }
}
