/*
 * Presents another sequence from base onward as a sequence starting at 0, adding base to every
 * offset before passing the call on. Subclasses can answer properties of their own through
 * getLocalProperty, which getProperty asks first.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;

/**
 * An open-ended view of another sequence from base on. Offsets are translated; the length is
 * asked of the underlying sequence each time, so the view works on sequences that are still
 * growing.
 */
public class ShiftedSequence extends AbstractByteSequence {
	protected ByteSequence under;
	protected long base;

	public ShiftedSequence(ByteSequence under, long base) {
		this.under = under;
		this.base = base;
	}

	public byte getByte(long offset) throws IOException {
		return under.getByte(base + offset);
	}

	public void setByte(long offset, byte newValue) throws IOException {
		under.setByte(base + offset, newValue);
	}

	public long getLength() {
		// Negative when base lies past the end of the underlying sequence.
		return under.getLength() - base;
	}

	public boolean hasByteAt(long offset) {
		// Negative offsets are refused here because base + offset could still land inside the
		// underlying sequence.
		return offset >= 0 && under.hasByteAt(base + offset);
	}

	/**
	 * Wraps this view rather than the underlying sequence, so local properties keep answering.
	 */
	public ByteSequence shrunk(long newLength) throws DecodeException {
		return new Subsequence(this, 0, newLength);
	}

	public long getTrueOffset(long offset) {
		return under.getTrueOffset(base + offset);
	}

	public int read(long pos, byte[] buffer, int offset, int length) throws IOException {
		// The byte count is whatever the underlying sequence returns; nothing is clipped here.
		return under.read(base + pos, buffer, offset, length);
	}

	/**
	 * The underlying sequence's hardened slice; subclasses with local properties wrap it again.
	 */
	public ByteSequence harden(long pos, long length) throws IOException {
		return under.harden(base + pos, length);
	}

	/**
	 * A local property answers first; otherwise the key is handed down with the translated
	 * offset.
	 */
	public Object getProperty(long offset, Object key) throws IOException {
		Object rval = getLocalProperty(offset, key);
		if (rval != null) return rval;
		return under.getProperty(base + offset, key);
	}

	public Object getLocalProperty(long offset, Object key) {
		// The default has no local properties, so every query is passed down.
		return null;
	}
}
