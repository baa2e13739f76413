/*
 * Reads the first byte of a DSMCC adaptation header as its type; the constants are type values
 * that this byte can be compared against.
 */
package com.evtario.jmftoy.decoders.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

public class DSMCCAdaptationHeaderDecoder extends CommonDecoder {
    public static final int DSMCC_CONDITIONAL_ACCESS = 1;
    public static final int DSMCC_USER_ID = 2;
    public static final int OPENSTREAM_FRAGMENTATION = 0xf0;

    public DSMCCAdaptationHeaderDecoder(ByteSequence buffer) {
        super(buffer);
    }

    public int getAdaptationType() {
        return integer(0, 8);
    }
}
