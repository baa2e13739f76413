/*
 * Decodes the null splice command, which has no body of its own.
 */
package com.evtario.jmftoy.decoders.scte35;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;

public
class SpliceNullCommandDecoder
    extends CommonDecoder
{
    public static final int SPLICE_COMMAND_TYPE = 0x00;

    public
    SpliceNullCommandDecoder(ByteSequence buffer)
        throws DecodeException, IOException
    {
        super(buffer);
        // Trims to zero bytes, so the section places descriptor_loop_length directly after the 14
        // fixed bytes.
        shrinkBuffer(0);
    }

}
