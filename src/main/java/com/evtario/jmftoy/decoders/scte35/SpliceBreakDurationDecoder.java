/*
 * Reads a five-byte break duration: an auto_return flag in the first bit and a 33-bit duration
 * starting at bit 7.
 */
package com.evtario.jmftoy.decoders.scte35;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public
class SpliceBreakDurationDecoder
    extends CommonDecoder
{
    public
    SpliceBreakDurationDecoder(ByteSequence buffer)
        throws DecodeException
    {
        super(buffer);
        // 1 flag bit, 6 reserved bits and 33 duration bits make 40 bits, which is 5 bytes.
        shrinkBuffer(5);
    }

    public boolean getAutoReturn() { return bit(0); }
    public long getDuration() { return long_(7, 33); }
}
