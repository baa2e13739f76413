package com.evtario.jmftoy;

import java.io.IOException;

/**
 * Provides a convenient implementation of ByteSequence for byte arrays.
 */
public class ByteArraySequence extends AbstractByteSequence {

	public byte[] buffer;
	int base;
	int length;

	/**
	 * Optionally copies the given range into a new array, which then starts at base 0.
	 */
	public ByteArraySequence(byte[] buffer, int base, int length, boolean copy) {
		if (copy) {
			this.buffer = new byte[length];
			this.base = 0;
			this.length = length;
			System.arraycopy(buffer, base, this.buffer, 0, length);
		} else {
			this.buffer = buffer;
			this.base = base;
			this.length = length;
		}
	}
	public ByteArraySequence(byte[] buffer, int base, int length) {
		this(buffer, base, length, false);
	}
	public ByteArraySequence(byte[] buffer) {
		this(buffer, 0, buffer.length, false);
	}
	/**
	 * Makes a copy.
	 */
	public ByteArraySequence(ByteSequence mirror) throws IOException {
		length = (int) mirror.getLength();
		buffer = new byte[length];
		base = 0;
		AbstractByteSequence.fullRead(mirror, buffer);
	}
	public byte getByte(long offset) {
		return buffer[(int)(base+offset)];
	}
	public void setByte(long offset, byte newValue) {
		if (offset < length) {
			buffer[base+(int)offset] = newValue;
		} else {
			throw new ArrayIndexOutOfBoundsException((int)offset);
		}
	}
	public long getLength() {
		return length;
	}
	/**
	 * Creates a new ByteSequence over the same array and base, with the given length.
	 */
	public ByteSequence shrunk(long newLength) {
		// Shares the array, so writes through either sequence are seen by both.
		return new ByteArraySequence(buffer, base, (int) newLength);
	}
	// this is the identity function
	public long getTrueOffset(long fakeOffset) { return fakeOffset; }
	public int read(long pos, byte[] buffer, int offset, int length) {
		// Copies at most the bytes left after pos; with length 10, pos 7 and 8 asked for, it
		// copies 3.
		int l = Math.min(length, this.length-(int)pos);
		System.arraycopy(this.buffer, base+(int)pos, buffer, offset, l);
		return l;
	}
	public Object getProperty(long offset, Object key) { return null; }
}
