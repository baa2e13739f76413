/*
 * Decodes a generic splice descriptor: a tag in byte 0, a length in byte 1 and a 32-bit identifier
 * in bytes 2 to 5. The buffer is trimmed to the two header bytes plus the length, so a length of 8
 * gives 10 bytes.
 */
package com.evtario.jmftoy.decoders.scte35;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class UnknownSpliceDescriptorDecoder extends CommonDecoder {
    
    public static final int IDENTIFIER_CUEI = 0x43554549;
    
    public UnknownSpliceDescriptorDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
        shrinkBuffer(2 + getDescriptorLength());
    }

    public int getSpliceDescriptorTag() {
        return integer(0, 8);
    }

    public int getDescriptorLength() {
        return integer(8, 8);
    }
    
    public long getIdentifier() {
        return long_(16, 32);
    }
}
