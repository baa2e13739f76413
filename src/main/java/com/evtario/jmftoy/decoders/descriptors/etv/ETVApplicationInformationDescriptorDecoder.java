/*
 * Decodes an application information descriptor with fixed fields in its first 12 bytes and
 * private data after them. The constructor checks for 12 bytes before any getter reads the fixed
 * fields.
 */
package com.evtario.jmftoy.decoders.descriptors.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.ProgramDescriptorDecoder;

public class ETVApplicationInformationDescriptorDecoder extends ProgramDescriptorDecoder {
    public static final int TAG = 0xe0;

    public ETVApplicationInformationDescriptorDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
        throwIfTooSmall(12, ETVApplicationInformationDescriptorDecoder.class.getSimpleName());
    }

    public int getContentId() {
        return integer(16, 8);
    }

    public int getApplicationType() {
        return integer(24, 16);
    }

    public int getApplicationControlCode() {
        return integer(40, 8);
    }

    public long getApplicationIdentifier() {
        // The identifier is 48 bits wide, spanning bytes 6 to 11, which is too wide for an int,
        // hence long_.
        return long_(48, 48);
    }

    public ByteSequence getPrivateData() {
        return new ShiftedSequence(buffer, 12);
    }
}
