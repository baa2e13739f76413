/*
 * Reads 16- and 32-bit integers whose lowest-addressed byte is least significant. Each D-suffixed
 * reader throws checked exceptions, and its plain twin calls it and rethrows any exception wrapped
 * in UndeclaredThrowableException.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteSequence;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Decodes multi-byte integers stored least significant byte first.
 */
public class LSBFirstDecoder {
    public final ByteSequence buffer;
    public LSBFirstDecoder(ByteSequence buffer) {
        this.buffer = buffer;
    }


    /**
     * Bytes 0x34 then 0x12 give 0x1234. An ArrayIndexOutOfBoundsException from the buffer becomes
     * a DecodeException saying the packet is too short.
     */
    public int uint16D(int byteOffset)
    throws DecodeException{
        try {
            return buffer.getUnsignedByte(byteOffset) |
                (buffer.getUnsignedByte(1+byteOffset) << 8);
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            throw new DecodeException("packet too short");
        } catch (IOException e) {
            throw new DecodeException(e);
        }
    }
    
    
    public int uint16(int byteOffset) {
        try {
            return uint16D(byteOffset);
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * The top byte is shifted as an int, so a top byte of 0x80 or more gives a negative result:
     * bytes 00 00 00 80 give -2147483648. An IOException passes through unchanged.
     */
    public int int32D(int byteOffset) throws IOException {
        return buffer.getUnsignedByte(byteOffset) |
            (buffer.getUnsignedByte(byteOffset+1) << 8) |
            (buffer.getUnsignedByte(byteOffset+2) << 16) |
            (buffer.getUnsignedByte(byteOffset+3) << 24);
    }

    
    /**
     * Widens the int from int32D, so negative values stay negative.
     */
    public long int32(int byteOffset) {
        try {
            return int32D(byteOffset);
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * The top byte is cast to long before its shift, so the result stays in 0..4294967295: bytes
     * FF FF FF FF give 4294967295, not -1.
     */
    public long uint32D(int byteOffset)
    throws DecodeException{
        try {
            return buffer.getUnsignedByte(byteOffset) |
                (buffer.getUnsignedByte(byteOffset+1) << 8) |
                (buffer.getUnsignedByte(byteOffset+2) << 16) |
                (((long)buffer.getUnsignedByte(byteOffset+3)) << 24);
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            throw new DecodeException("packet too short");
        } catch (IOException e) {
            throw new DecodeException(e);
        }
    }


    public long uint32(int byteOffset) {
        try {
            return uint32D(byteOffset);
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    public long getLength() {
        return buffer.getLength();
    }
}

/* vim: shiftwidth=4:tabstop=4:expandtab
 */
