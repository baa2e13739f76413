/*
 * Reads and builds maximum bitrate descriptors, whose 22-bit rate field at bit 18 counts units of
 * 400 bits per second. The constructor rejects buffers holding fewer than 5 bytes. fabricate
 * writes a new 5-byte descriptor through a CommonDecoder over a byte array.
 */
package com.evtario.jmftoy.decoders.descriptors;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class MaximumBitrateDescriptorDecoder extends ProgramDescriptorDecoder
{
    public static final int TAG = 14;

    public MaximumBitrateDescriptorDecoder( ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
        throwIfTooSmall(5,MaximumBitrateDescriptorDecoder.class.getSimpleName());
    }

    /** returns maximum bitrate in units of 400 bits per second */
    public int getMaximumBitrate()
    {
        return integer(18,22);
    }

    public static ByteSequence fabricate( int bitRate )
    {
        byte[] bytes = new byte[5];
        ByteSequence sequence = new ByteArraySequence(bytes);
        CommonDecoder dec = new CommonDecoder(sequence);
        dec.setInteger(0,8,TAG);
        // descriptor_length counts the bytes after the 2-byte header, so it is 5-2=3.
        dec.setInteger(8,8,bytes.length-2);
        // Both bits ahead of the rate field are set to 1.
        dec.setInteger(16,2,0x03);
        // Integer division converts bits per second to 400 b/s units, so 1,000,000 becomes 2500
        // and any remainder below 400 is dropped.
        dec.setInteger(18,22,bitRate/400);
        return sequence;
    }

}
