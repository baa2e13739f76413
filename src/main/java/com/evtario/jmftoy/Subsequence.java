/*
 * Confines reads, writes, property lookups and hardening of an underlying sequence to length bytes
 * starting at base. ShiftedSequence adds base to each offset, and every override here calls check
 * first, so an offset at or past length fails before the parent is asked. shrunk and the
 * one-argument constructor build new windows from an existing one.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.DecodeException;

import java.io.EOFException;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * A bounded window [base, base+length) of another sequence, without copying. Offsets at or
 * beyond length raise EOFException.
 */
public class Subsequence extends ShiftedSequence {
	protected long length;

	public Subsequence(ByteSequence under, long base, long length) {
		super(under, base);
		this.length = length;
	}

	/**
	 * The window runs to the end of the underlying sequence as it is now.
	 */
	public Subsequence(ByteSequence under, long base) {
		// The length is worked out once, so base 4 over a 10-byte sequence gives a window of 6
		// that stays 6 even if that sequence later grows.
		this(under, base, under.getLength() - base);
	}

	private void check(long offset) throws EOFException {
		if (offset >= length) {
			throw new EOFException(offset + Messages.getString("Subsequence.4")); //$NON-NLS-1$
		}
	}

	public byte getByte(long offset) throws IOException {
		check(offset);
		return super.getByte(offset);
	}

	public void setByte(long offset, byte newValue) throws IOException {
		check(offset);
		super.setByte(offset, newValue);
	}

	public long getLength() {
		return length;
	}

	public boolean hasByteAt(long offset) {
		// Also false when the underlying sequence ends before the window does, so a window longer
		// than its parent answers honestly.
		return offset < length && super.hasByteAt(offset);
	}

	public ByteSequence shrunk(long newLength) throws DecodeException {
		// An equal length is allowed and yields a new window of the same size.
		if (newLength > length) {
			throw new DecodeException
				(MessageFormat.format(Messages.getString("Subsequence.6"), //$NON-NLS-1$
									  new Object[] { newLength, length }), this);
		}
		// A plain window is narrowed in place; a subclass is wrapped to keep its local properties.
		if (getClass() == Subsequence.class) return new Subsequence(under, base, newLength);
		return new Subsequence(this, 0, newLength);
	}

	public int read(long pos, byte[] buffer, int offset, int length) throws IOException {
		check(pos);
		// Example: with length 3, pos 1 and a request for 10 bytes, min(10, 2) = 2 is passed on,
		// so no read crosses the window's end.
		return super.read(pos, buffer, offset, (int) Math.min(length, this.length - pos));
	}

	public ByteSequence harden(long pos, long length) throws IOException {
		// Only the last byte of the range is checked; a zero length skips the check entirely.
		if (length > 0) check(pos + length - 1);
		return super.harden(pos, length);
	}

	public Object getProperty(long offset, Object key) throws IOException {
		check(offset);
		return super.getProperty(offset, key);
	}
}
