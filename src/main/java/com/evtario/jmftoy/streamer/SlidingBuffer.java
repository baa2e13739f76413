/*
 * Keeps a contiguous run of live bytes in a growable array: addToBuffer appends at the end and
 * burnBytes consumes from the front. Space freed at the front is reclaimed only lazily, when an
 * append would run off the end, by growing the array or sliding the live bytes back to index 0.
 * getByteAt, transientBuffer and subBuffer all address the live region starting at bufferOffset.
 */
package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;

import java.io.IOException;

/**
 * Live data is bufferLength bytes starting at bufferOffset.
 */
public class SlidingBuffer
{
    /**
     * Starts at 64 KiB and is replaced by one twice the needed size whenever an append cannot fit
     * at all.
     */
    protected byte[] buffer = new byte[65536];
    protected int bufferOffset = 0,
            bufferLength = 0;

    /**
     * count must not exceed bytesInBuffer.
     */
    protected void burnBytes(int count)
    {
        // Only the front marker moves; the consumed bytes stay in the array until a later slide or
        // append overwrites them.
        bufferOffset += count;
        bufferLength -= count;
    }

    protected void addToBuffer(ByteSequence buf) throws IOException
    {
        int 
                length = (int) buf.getLength();
        // Example: 60000 live + 10000 new > 65536 bytes, so a 140000-byte array receives the live
        // bytes at index 0.
        if (bufferLength + length > buffer.length) {
            // just get bigger
            SlidingBuffer.debug("must resize ["+bufferLength+"+"+length+" > "+buffer.length+"]");
            byte[]
                    newBuffer = new byte[(bufferLength+length)*2];
            // Only the live bytes are copied, so the consumed prefix is dropped here and no
            // separate slide is needed afterwards.
            System.arraycopy(buffer, bufferOffset, newBuffer, 0, bufferLength);
            buffer = newBuffer;
            bufferOffset = 0;
        }
        // Room exists overall but not after the data.
        if (bufferOffset + bufferLength + length > buffer.length) {
            // un-ringify
            System.arraycopy(buffer, bufferOffset, buffer, 0, bufferLength);
            // System.arraycopy copies overlapping ranges within one array correctly, as if through
            // a temporary copy.
            bufferOffset = 0;
        }
        // Reads all length bytes of buf into the array directly after the live bytes.
        AbstractByteSequence.fullRead(buf, 0, buffer, bufferOffset + bufferLength, length);
        bufferLength += length;
    }

    public static void debug(String msg)
    {
        // do nowt for now
    }

    public int bytesInBuffer() 
    {
        return bufferLength;
    }
    /**
     * Offset is relative to the front of live data and is not checked against bufferLength.
     */
    public byte getByteAt(int offset)
    {
        return buffer[bufferOffset + offset];
    }
    public ByteSequence transientBuffer()
    {
        return new ByteArraySequence(buffer, bufferOffset, bufferLength);
    }

    public ByteSequence subBuffer(int count) 
    {
        // count is not checked against bufferLength.
        return new ByteArraySequence(buffer, bufferOffset, count, true);
    }

}
