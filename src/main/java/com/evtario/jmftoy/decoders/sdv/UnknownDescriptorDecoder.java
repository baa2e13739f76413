/*
 * Decodes a generic SDV descriptor: a 16-bit data tag, a 16-bit data length, then the data from
 * byte 4. The buffer is trimmed to the four header bytes plus the length, so a length of 10 gives
 * 14 bytes. parseDescriptor reads that header once to learn the tag, then decodes the same view
 * again as the matching subclass, or falls back to the generic decoder for any other tag.
 */
package com.evtario.jmftoy.decoders.sdv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.lang.reflect.UndeclaredThrowableException;

public class UnknownDescriptorDecoder extends CommonDecoder {
    
    public UnknownDescriptorDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
        shrinkBuffer(properLength());
    }
    
    public int getDataTag() {
        return integer(0, 16);
    }
    
    public int getDataLength() {
        try {
            return getDataLengthD();
        } catch (DecodeException ex) {
            throw new UndeclaredThrowableException(ex);
        }
    }
    
    public int getDataLengthD() throws DecodeException {
        return integerD(16, 16);
    }
    
    public ByteSequence getData() {
        return new ShiftedSequence(buffer, 4);
    }

    public int properLength() throws DecodeException {
        return 4 + getDataLengthD();
    }
    
    public static UnknownDescriptorDecoder parseDescriptor(ShiftedSequence buf) throws DecodeException {
        // The generic decode runs first, so a DecodeException there propagates before any subclass
        // is tried.
        final UnknownDescriptorDecoder tmp = new UnknownDescriptorDecoder(buf);
        switch (tmp.getDataTag()) {
            case FrequencyPlanDescriptor.DATA_TAG:
                return new FrequencyPlanDescriptor(buf);
            case SDBChannelListDescriptor.DATA_TAG:
                return new SDBChannelListDescriptor(buf);
            default:
                return tmp;
        }
    }
}
