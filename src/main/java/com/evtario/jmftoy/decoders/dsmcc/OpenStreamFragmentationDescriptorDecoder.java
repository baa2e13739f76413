/*
 * Extends the adaptation header reader. After the type byte come a tag, a length and a block count
 * in bytes 1 to 3, then a block number bitmap that runs to the end of the buffer.
 */
package com.evtario.jmftoy.decoders.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;

public class OpenStreamFragmentationDescriptorDecoder extends DSMCCAdaptationHeaderDecoder {

    public OpenStreamFragmentationDescriptorDecoder(ByteSequence buffer) {
        super(buffer);
    }

    public int getDescriptorTag() {
        return integer(8, 8);
    }

    public int getDescriptorLength() {
        return integer(16, 8);
    }

    public int getNumberOfBlocks() {
        return integer(24, 8);
    }

    public ByteSequence getBlockNumberBitmap() {
        return new ShiftedSequence(buffer, 4);
    }
}
