/*
 * Validates a platform descriptor whose byte 3 gives the length of an initial resource locator
 * that follows it.
 */
package com.evtario.jmftoy.decoders.descriptors.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.ProgramDescriptorDecoder;

public class ETVBIFPlatformDescriptorDecoder extends ProgramDescriptorDecoder {
    public static final int TAG = 0xa1;

    public ETVBIFPlatformDescriptorDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
        // The 4-byte check must run first because the second check reads the length byte; a length
        // of 10 then requires 14 bytes.
        throwIfTooSmall(4, ETVBIFPlatformDescriptorDecoder.class.getSimpleName());
        throwIfTooSmall(4+getInitialResourceLocatorLength(), ETVBIFPlatformDescriptorDecoder.class.getSimpleName());
    }

    public int getInitialResourceLocatorLength() {
        return integer(24, 8);
    }
}
