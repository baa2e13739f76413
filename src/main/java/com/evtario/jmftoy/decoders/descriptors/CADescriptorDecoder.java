/*
 * Reads a CA descriptor: a 16-bit system ID at byte 2, a 13-bit PID in the low bits of bytes 4 and
 * 5 after 3 skipped bits, and private data from byte 6 onward, exposed as a Subsequence of the
 * trimmed buffer.
 */
package com.evtario.jmftoy.decoders.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class CADescriptorDecoder extends ProgramDescriptorDecoder
{
    public static final int TAG = 9;

    public CADescriptorDecoder( ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
    }

    public int getCASystemID()
    {
        return integer(16,16);
    }

    public int getCAPID()
    {
        return integer(35,13);
    }

    public ByteSequence getPrivateDataBuffer()
    {
        return new Subsequence( buffer, 6 );
    }
}
