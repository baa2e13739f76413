/*
 * Decodes a fixed ten-byte splice descriptor whose only extra field is a 32-bit provider avail ID.
 */
package com.evtario.jmftoy.decoders.scte35;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;

public
class SpliceDescriptorDecoder
    extends UnknownSpliceDescriptorDecoder 
{
    public static final int SPLICE_DESCRIPTOR_TAG = 0x00;

    public
    SpliceDescriptorDecoder(ByteSequence buffer)
        throws DecodeException
    {
        super(buffer);
        // The ten bytes are two header bytes, a four-byte identifier and the four-byte avail ID.
        shrinkBuffer(10);
    }

    public long getProviderAvailId() throws DecodeException, IOException {
        // The avail ID starts at bit 48 (byte 6), after the tag, length and identifier.
        return longD(2 * 3 * 8, 8*4);
    }
}
