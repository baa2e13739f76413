package com.evtario.jmftoy;

import java.io.EOFException;
import java.io.IOException;

/**
 * Copies a whole underlying sequence into memory once, then serves reads from that copy. Writes go
 * to both the copy and the underlying sequence. Labels and true offsets still come from the
 * underlying sequence.
 */
public class CachedByteSequence extends AbstractByteSequence {

	private byte[] cache;
	private ByteSequence under;

	public CachedByteSequence(ByteSequence under) throws IOException {
		this.under = under;
		int l = (int) under.getLength();
		// The cache is a single array, so a length that does not fit in an int is refused.
		if (l != under.getLength()) throw new IOException(Messages.getString("CachedByteSequence.0")); //$NON-NLS-1$
		cache = new byte[l];
		AbstractByteSequence.fullRead(under, cache);
	}
	public byte getByte(long offset) throws EOFException {
		if (offset >= getLength()) throw new EOFException("too far"+offset+">"+getLength()); //$NON-NLS-1$ //$NON-NLS-2$
		return cache[(int)offset];
	}
	public void setByte(long offset, byte newValue) throws IOException {
		cache[(int)offset] = newValue;
		under.setByte(offset, newValue);
	}
	public long getLength() {
		return cache.length;
	}
	public ByteSequence shrunk(long newLength) {
		// The view wraps this object, so it also reads from the cache.
		return new Subsequence(this, 0, newLength);
	}
	public long getTrueOffset(long fakeOffset) {
		return under.getTrueOffset(fakeOffset);
	}
	public int read(long pos, byte[] buffer, int offset, int length) {
		int rval = Math.min(length, (int) (cache.length-pos));
		System.arraycopy(cache, (int)pos, buffer, offset, rval);
		return rval;
	}
	public Object getProperty(long offset, Object key) throws IOException {
		return under.getProperty(offset, key);
	}
}
