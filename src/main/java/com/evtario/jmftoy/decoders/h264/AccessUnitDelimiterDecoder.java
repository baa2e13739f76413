/*
 * Decodes an access unit delimiter NAL unit (type 9), exposing the primary picture type as the
 * first three bits of its RBSP.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class AccessUnitDelimiterDecoder extends NALUnitDecoder {

    public static final int UNIT_TYPE = 9;

    public AccessUnitDelimiterDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
    }

    public int getPrimaryPicType() {
        return rbsp.integer(0L, 3);
    }

}
