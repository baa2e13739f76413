/*
 * Wraps an init request and exposes its session id, which is read from the buffer's first ten
 * bytes. An IOException from that read is rethrown unchecked, and the buffer is not trimmed.
 */
package com.evtario.jmftoy.decoders.sdv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class SDBInitRequestDecoder extends CommonDecoder {
    
    public SDBInitRequestDecoder(ByteSequence buffer) {
        super(buffer);
    }
    
    public SessionId getSessionId() {
        try {
            return new SessionId(buffer);
        } catch (IOException ex) {
            throw new UndeclaredThrowableException(ex);
        }
    }

}
