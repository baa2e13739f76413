/*
 * Reads big-endian numbers from a ByteSequence at byte offsets, most significant byte first, and
 * for_ builds a fresh decoder of the same kind over another sequence. int32D passes IOException
 * through to its caller, while uint16, int32 and uint32 wrap it in UndeclaredThrowableException so
 * they can be called without a throws clause.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteSequence;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class BigEndianDecoder implements EndianDecoder {
    protected final ByteSequence buffer;

    public BigEndianDecoder(ByteSequence buffer) {
        this.buffer = buffer;
    }

    @Override
    public EndianDecoder for_(ByteSequence buffer) {
        return new BigEndianDecoder(buffer);
    }

    @Override
    public ByteSequence getBuffer() {
        return buffer;
    }

    @Override
    public int uint16(long byteOffset) {
        try {
            // Bytes 0x12, 0x34 combine as (0x12 << 8) | 0x34 = 0x1234; getUnsignedByte keeps each
            // byte from sign-extending, so the result stays in 0..65535.
            return (buffer.getUnsignedByte(byteOffset) << 8)
                    | (buffer.getUnsignedByte(byteOffset+1));
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e);
        }        
    }

    @Override
    public int int32D(long byteOffset) throws IOException {
        return (buffer.getUnsignedByte(byteOffset) << 24)
                | (buffer.getUnsignedByte(byteOffset+1) << 16)
                | (buffer.getUnsignedByte(byteOffset+2) << 8)
                | (buffer.getUnsignedByte(byteOffset+3));
    }

    @Override public int int32(long byteOffset) {
        try {
            return int32D(byteOffset);
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    @Override public long uint32(long byteOffset) {
        // Masking the int with 0xffffffffL widens it without sign extension, so bytes FF FF FF FF
        // yield 4294967295 rather than -1.
        return 0xffffffffl & int32(byteOffset);
    }
}
