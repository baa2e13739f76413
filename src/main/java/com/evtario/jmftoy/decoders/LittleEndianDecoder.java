/*
 * Implements EndianDecoder for data stored least significant byte first over a ByteSequence. for_
 * builds a fresh decoder on another buffer, and the readers that throw no checked exceptions wrap
 * any IOException in UndeclaredThrowableException.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteSequence;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class LittleEndianDecoder implements EndianDecoder {

    protected final ByteSequence buffer;

    public LittleEndianDecoder(ByteSequence buffer) {
        this.buffer = buffer;
    }

    
    public EndianDecoder for_(ByteSequence buffer) {
        return new LittleEndianDecoder(buffer);
    }

    public ByteSequence getBuffer() {
        return buffer;
    }
    
    /**
     * Assembles four bytes into an int, so a byte of 0x80 or more at byteOffset+3 makes the value
     * negative, as the interface's signed contract expects.
     */
    public int int32D(long byteOffset) throws IOException {
        return buffer.getUnsignedByte(byteOffset + 3) << 24 |
               buffer.getUnsignedByte(byteOffset + 2) << 16 |
               buffer.getUnsignedByte(byteOffset + 1) << 8 |
               buffer.getUnsignedByte(byteOffset);
    }

    public int int32(long byteOffset) {
        try {
            return int32D(byteOffset);
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e); 
        }
    }

    /**
     * The byte at byteOffset+1 is the high byte, so the result lies in 0..65535.
     */
    public int uint16(long byteOffset) {
        try {
            return buffer.getUnsignedByte(byteOffset+1)<<8 | buffer.getUnsignedByte(byteOffset);        
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * The cast to long applies before the 24-bit shift, so bytes FF FF FF FF yield 4294967295
     * rather than -1.
     */
    public long uint32(long byteOffset) {
        try {
            return (long)buffer.getUnsignedByte(byteOffset + 3) << 24 |
                   buffer.getUnsignedByte(byteOffset + 2) << 16 |
                   buffer.getUnsignedByte(byteOffset + 1) << 8 |
                   buffer.getUnsignedByte(byteOffset);            
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

}
