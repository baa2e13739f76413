/*
 * Decodes a DSMCC section. The constructor trims the buffer to 3 plus the 12-bit section length,
 * and the message body and CRC are then located relative to that trimmed end.
 */
package com.evtario.jmftoy.decoders.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class DSMCCSectionDecoder extends CommonDecoder {

    public DSMCCSectionDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
        shrinkBuffer(3 + getDSMCCSectionLength_());
    }

    public int getTableID() {
        return integer(0, 8);
    }

    public boolean getSectionSyntaxIndicator() {
        return bit(8);
    }

    public boolean getPrivateIndicator() {
        return bit(9);
    }

    public int getDSMCCSectionLength() throws DecodeException {
        return getDSMCCSectionLength_();
    }

    public int getDSMCCSectionLength_() throws DecodeException {
        return integerD(12, 12);
    }

    public int getTableIdExtension() {
        return integer(24, 16);
    }

    public int getVersionNumber() {
        return integer(42, 5);
    }

    public boolean getCurrentNextIndicator() {
        return bit(47);
    }

    public int getSectionNumber() {
        return integer(48, 8);
    }

    public int getLastSectionNumber() {
        return integer(56, 8);
    }

    public ByteSequence getMessageBuffer() {
        // Skips the 8 header bytes and drops the 4 CRC bytes; a section length of 100 gives a
        // 103-byte buffer, a 91-byte message and a CRC starting at bit 792.
        return new Subsequence(buffer, 8, buffer.getLength() - 4 - 8);
    }
    public long getCRC() {
        return long_(8 * (buffer.getLength() - 4), 32);
    }
}
