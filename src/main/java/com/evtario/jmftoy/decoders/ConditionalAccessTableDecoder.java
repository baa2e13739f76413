/*
 * Exposes the descriptor bytes of a table section, that is, the bytes after an 8-byte header and
 * before a trailing 4-byte CRC32.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;

import java.io.IOException;

public class ConditionalAccessTableDecoder extends PATCommonDecoder {
    public ConditionalAccessTableDecoder(ByteSequence buffer) throws DecodeException, IOException {
        super(buffer);
    }

    public ByteSequence getDescriptorsBuffer() {
        final int base = 3+5;
        // A 20-byte section yields the 8 bytes at offsets 8 to 15.
        return new Subsequence(buffer, base, getLength()-4 - base /*CRC32*/);
    }

    public static final byte TABLE_ID = 0x01;
}
