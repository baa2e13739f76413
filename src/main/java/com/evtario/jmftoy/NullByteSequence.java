/*
 * Empty byte sequence: length is zero, read copies nothing and returns 0, getProperty gives null,
 * and getByte, setByte and shrunk always throw, so every offset counts as past the end.
 */
package com.evtario.jmftoy;

import java.io.EOFException;
import java.io.IOException;

public class NullByteSequence extends AbstractByteSequence {

	public byte getByte(long offset) throws IOException {
		throw new EOFException(
				com.evtario.jmftoy.Messages.getString("NullByteSequence.0")); //$NON-NLS-1$
	}

	public void setByte(long offset, byte newValue) throws IOException {
		throw new EOFException(
				Messages.getString("NullByteSequence.1")); //$NON-NLS-1$
	}

	public long getLength() {
		return 0;
	}

	public ByteSequence shrunk(long newLength) {
		throw new IllegalArgumentException(
				Messages.getString("NullByteSequence.2")); //$NON-NLS-1$
	}

	public long getTrueOffset(long fakeOffset) {
		return fakeOffset;
	}

	public int read(long pos, byte[] buffer, int offset, int length) {
		return 0;
	}

	public Object getProperty(long offset, Object key) {
		return null;
	}
}
