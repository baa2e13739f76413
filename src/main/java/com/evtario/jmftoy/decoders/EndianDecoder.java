package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteSequence;

import java.io.IOException;

/**
 * Abstracts over the endianness of the data.
 */
public interface EndianDecoder {

    /**
     * Offsets are byte offsets into getBuffer().
     */
    public int uint16(long byteOffset);

    /**
     * @return  a <i>signed</i> integer
     */
    public int int32(long byteOffset);

    /**
     * @return  an <i>unsigned</i> 32-bit value
     */
    public long uint32(long byteOffset);

    public int int32D(long byteOffset) throws IOException;

    
    public ByteSequence getBuffer();
    
    /**
     * Returns a decoder with the same byte order over another buffer.
     */
    public EndianDecoder for_(ByteSequence buffer);
  
}

/* vim: shiftwidth=4:tabstop=4:expandtab
 */
