/*
 * Reads a download data block header: module id in bytes 0-1, version in byte 2, block number in
 * bytes 4-5, and block data from byte 6 to the end of the given buffer.
 */
package com.evtario.jmftoy.decoders.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

public class DownloadDataBlockDecoder extends CommonDecoder {

    public DownloadDataBlockDecoder(ByteSequence buffer) {
        super(buffer);
    }

    public int getModuleId() {
        return integer(0, 16);
    }

    public int getModuleVersion() {
        return integer(16, 8);
    }

    public int getBlocknumber() {
        return integer(32, 16);
    }

    public ByteSequence getBlockData() {
        return new ShiftedSequence(buffer, 6);
    }

}
