/*
 * Decodes a program-select request: a 10-byte session id, a 32-bit source id at bytes 12 to 15,
 * and a 2-byte private data length at bytes 16 to 17, followed by that many private bytes. The
 * constructor trims the buffer to 18 bytes plus that length.
 */
package com.evtario.jmftoy.decoders.sdv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class SDBPRogramSelectRequestDecoder extends CommonDecoder {
    
    public SDBPRogramSelectRequestDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
        shrinkBuffer(18 + getPrivateDataLengthD());
    }
    
    public SessionId getSessionId() {
        try {
            return new SessionId(buffer);
        } catch (IOException ex) {
            throw new UndeclaredThrowableException(ex);
        }
    }

    public long getSourceId() {
        return long_(96, 32);
    }
    
    public int getPrivateDataLength() {
        try {
            return getPrivateDataLengthD();
        } catch (DecodeException ex) {
            throw new UndeclaredThrowableException(ex);
        }
    }
    
    public int getPrivateDataLengthD() throws DecodeException {
        return integerD(128, 16);
    }

    /**
     * The flag and tuner fields lie in byte 18 and the service group id in bytes 20 to 23, both
     * inside the private data. For example, bit 151 is the low bit of byte 18.
     */
    public boolean getScheduledRecording() {
        return bit(151);
    }

    public boolean getPayPerView() {
        return bit(149);
    }

    public int getTunerEndpoint() {
        return integer(146, 3);
    }
    
    public long getServiceGroupId() {
        return long_(160, 32);
    }
}
