/*
 * Decorates a ByteSequence by forwarding reads, writes, length and offset mapping to the wrapped
 * sequence, and layering extra properties on top that subclasses supply through getLocalProperty.
 */
package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;

import java.io.IOException;

abstract public class PropertyWrapperSequence extends AbstractByteSequence {
	ByteSequence under;
	
	public PropertyWrapperSequence(ByteSequence buffer) {
		under = buffer;
	}

	public byte getByte(long offset) throws IOException {
		return under.getByte(offset);
	}

	public long getLength() {
		return under.getLength();
	}

	// Local properties take precedence over those of the wrapped sequence.
	public Object getProperty(long offset, Object key) throws IOException {
		Object rval;
		rval = getLocalProperty(offset, key);
		// Null means "no local value", so a local property can never hide an underlying value by
		// being null.
		if (rval != null) return rval; 
		return under.getProperty(offset, key);
	}

	/**
	 * Must return null for any key the subclass does not handle, or lookups of that key never
	 * reach the wrapped sequence.
	 */
	abstract public Object getLocalProperty(long offset, Object key);

	/**
	 * Offsets are not shifted by this layer, so true-offset mapping is exactly that of the wrapped
	 * sequence.
	 */
	public long getTrueOffset(long fakeOffset) {
		return under.getTrueOffset(fakeOffset);
	}

	public int read(long pos, byte[] buffer, int offset, int length)
			throws IOException {
		return under.read(pos, buffer, offset, length);
	}

	public void setByte(long offset, byte newValue) throws IOException {
		under.setByte(offset, newValue);
	}
}
