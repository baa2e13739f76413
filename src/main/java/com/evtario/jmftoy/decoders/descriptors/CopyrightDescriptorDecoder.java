package com.evtario.jmftoy.decoders.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;

public class CopyrightDescriptorDecoder extends ProgramDescriptorDecoder
{
    public static final int TAG = 13;

    public CopyrightDescriptorDecoder( ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
    }

    public int getCopyrightIdentifier()
    {
        return integer(16,32);
    }

    public byte[] getAdditionalCopyrightInfo() throws IOException
    {
        // The 6 subtracted bytes are the tag, the length byte and the 4-byte identifier. A
        // descriptor shorter than 6 bytes gives a negative size and a NegativeArraySizeException.
        byte[] rval = new byte[(int) getLength()-6];
        buffer.read(6,rval,0,rval.length);
        return rval;
    }
}
