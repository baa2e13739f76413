/*
 * Decodes a compatibility descriptor block made of a 16-bit length, a 16-bit descriptor count, and
 * then the descriptors from byte 4. The constructor fixes the block's size, so callers such as
 * DownloadInfoResponseDecoder can use getLength to find the data that follows.
 */
package com.evtario.jmftoy.decoders.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.SubsequenceIterator;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class CompatibilityDescriptorsDecoder extends CommonDecoder {

    public CompatibilityDescriptorsDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);

        // A zero length field is not taken to mean an empty block: the descriptors are walked to
        // measure the block, and the buffer is cut to the 4 header bytes plus the iterator's final
        // cursor.
        if (getCompatibilityDescriptorLength_() == 0) {
            SubsequenceIterator<CompatibilityDescriptorDecoder> iter = getDescriptors();
            while (iter.hasNext()) {
                iter.next();
            }
            shrinkBuffer(4 + iter.cursor);
        } else {
            shrinkBuffer(2 + getCompatibilityDescriptorLength_());
            // Checks that the count field in bytes 2 and 3 survived the cut; with a length field
            // of 1 the buffer is only 3 bytes long, so this throws.
            if (!this.buffer.hasByteAt(3)) { // the shrinking should trigger this exception
                throw new DecodeException("CompatibilityDescriptors too short", this.buffer); // TODO make better
            }
        }
    }

    public int getCompatibilityDescriptorLength_() throws DecodeException {
        return integerD(0, 16);
    }

    public int getCompatibilityDescriptorLength() {
        return integer(0, 16);
    }

    public int getDescriptorCount() {
        return integer(16, 16);
    }

    public SubsequenceIterator<CompatibilityDescriptorDecoder> getDescriptors() {
        // The descriptors are read from byte 4 onward, and getDescriptorCount sets how many the
        // iterator yields.
        return new SubsequenceIterator<CompatibilityDescriptorDecoder>(
                new ShiftedSequence(buffer, 4),
                new SubsequenceIterator.Factory<CompatibilityDescriptorDecoder>() {
                    public CompatibilityDescriptorDecoder manufacture(ByteSequence buffer) {
                        return new CompatibilityDescriptorDecoder(buffer);
                    }
                },
                getDescriptorCount()
        );
    }
}
