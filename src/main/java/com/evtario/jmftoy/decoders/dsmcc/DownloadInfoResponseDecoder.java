/*
 * Decodes a download info response made of 16 fixed bytes, a compatibility descriptor block at
 * byte 16, and then the module count. The constructor records where the module count sits, since
 * that position depends on the decoded size of the block.
 */
package com.evtario.jmftoy.decoders.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class DownloadInfoResponseDecoder extends CommonDecoder {
    private CompatibilityDescriptorsDecoder compat;
    private long nomOffset;

    public DownloadInfoResponseDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);

        int compatOffset = 16;
        try {
            compat = new CompatibilityDescriptorsDecoder(new ShiftedSequence(buffer, compatOffset));
            // Example: a block length field of 10 makes the block 12 bytes long, so the module
            // count is read at byte 28.
            nomOffset = compatOffset + compat.getLength();
        } catch (DecodeException e) {
            // On failure compat stays null and the block is assumed to be only its 4 header bytes;
            // the decode error is printed instead of thrown.
            nomOffset = compatOffset + 4;
            e.printStackTrace();
        }
    }

    public long getDownloadId() {
        return long_(0, 32);
    }

    public int getBlockSize() {
        return integer(32, 16);
    }

    public int getWindowSize() {
        return integer(48, 8);
    }

    public int getAckPeriod() {
        return integer(56, 8);
    }

    public long getTCDownloadWindow() {
        return long_(64, 32);
    }

    public long getTCDownloadScenario() {
        return long_(96, 32);
    }

    public CompatibilityDescriptorsDecoder getCompatibilityDescriptor() {
        return compat;
    }

    public ByteSequence getCompatibilityDescriptorBuffer() {
        return new ShiftedSequence(buffer, 16);
    }

    public int getNumberOfModules() {
        return integer(8*nomOffset, 16);
    }
}
