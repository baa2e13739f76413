/*
 * Checked failure for decoding, carrying either a message or a cause, plus the ByteSequence being
 * decoded when one is given; the one-argument constructors leave it null.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteSequence;

public class DecodeException extends Exception {
	public DecodeException(String s) {
        this(s, null);
    }

    public DecodeException(String s, ByteSequence buffer) {
        super(s);
        this.buffer = buffer;
    }

    public DecodeException(Throwable e) {
        this(e, null);
    }

    public DecodeException(Throwable e, ByteSequence buffer) {
        super(e);
        this.buffer = buffer;
    }
    public final ByteSequence buffer;
}
