/*
 * Parses a registered user-data SEI payload after its country code: a provider code, a 32-bit user
 * identifier, a type code, flag bits with a 5-bit entry count, one skipped byte, then ccCount
 * 24-bit entries whose fields the getters read back by bit offset.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class ATSC1DataDecoder extends SEIUserDataRegisteredDecoder {

    public final int providerCode;
    public final long userIdentifier;
    public final int userDataTypeCode;
    public final boolean processCCDataFlag;

    public final int ccCount;
    protected final int ccOff;

    public ATSC1DataDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
        VariableBitDecoder vbd = skipCountryCode();
        providerCode = vbd.integer(16);
        userIdentifier = vbd.long_(32);
        userDataTypeCode = vbd.integer(8);

        // The first and third of these flag bits are read only to advance the decoder.
        vbd.bit();
        processCCDataFlag = vbd.bit();
        vbd.bit();
        ccCount = vbd.integer(5);

        vbd.integer(8);
        // Bit offset of the first cc_data entry; the accessors below
        // read the 24-bit entries relative to it.
        ccOff = vbd.afterLastDataBit();
        // Consuming every entry makes the partitions cover all of them.
        for (int i = 0; i < ccCount; ++i) {
            vbd.integer(24);
        }
        partitions = vbd.partitionsArray();
    }

    public long getUserIdentifier() { return userIdentifier; }
    public int getUserDataTypeCode() { return userDataTypeCode; }

    public boolean isProcessCCDataFlag() {
        return processCCDataFlag;
    }

    public int getCcCount() {
        return ccCount;
    }

    protected int ccOffset(int idx) {
        return ccOff + 24 * idx;
    }

    public boolean getCCValid(int idx) {
        // Each entry holds a valid bit at 5, a 2-bit type at 6, then two data bytes; for example,
        // index 2 starts at ccOff + 48.
        return bit(5 + ccOffset(idx));
    }

    public int getCCType(int idx) {
        return integer(6 + ccOffset(idx), 2);
    }

    public int getCCData1(int idx) {
        return integer(8 + ccOffset(idx), 8);
    }

    public int getCCData2(int idx) {
        return integer(16 + ccOffset(idx), 8);
    }

}
