/*
 * Joins other ByteSequences end to end into one address space and sends each access to the piece
 * that holds the offset. The knobs list stays sorted by base with no gaps, because pieces are only
 * appended at the current length or prepended at 0 with every base shifted up. findKnob's binary
 * search through KnobFinder depends on that order. harden builds a fresh sequence with its own
 * knob list, made of Subsequences clipped to a window.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.DecodeException;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Pieces of other sequences stitched into one, without copying. Each piece sits in a Knob whose
 * base is its offset in the whole.
 */
public class FrankensteinByteSequence extends AbstractByteSequence {

	/**
	 * A piece and where it starts; every offset it takes is absolute.
	 */
	public static class Knob {
		public long base;
		public ByteSequence src;

		public Knob(long base, ByteSequence src) {
			this.base = base;
			this.src = src;
		}

		public boolean encompasses(long offset) {
			// The end is exclusive: offset 10 with base 8 and length 2 gives 2 < 2, false.
			return offset >= base && offset - base < src.getLength();
		}

		public byte getByte(long offset) throws IOException {
			return src.getByte(offset - base);
		}

		public void setByte(long offset, byte newValue) throws IOException {
			src.setByte(offset - base, newValue);
		}

		public int read(long pos, byte[] buffer, int offset, int length) throws IOException {
			return src.read(pos - base, buffer, offset, length);
		}

		public Object getProperty(long offset, Object key) throws IOException {
			return src.getProperty(offset - base, key);
		}

		public long getTrueOffset(long offset) {
			return src.getTrueOffset(offset - base);
		}
	}

	/**
	 * Compares a Knob with an offset (a Long): 0 when the knob holds it, negative when the knob
	 * lies before it, positive after.
	 */
	public static class KnobFinder implements Comparator<Object> {
		public int compare(Object knob, Object offset) {
			Knob k = (Knob) knob;
			long o = ((Number) offset).longValue();
			if (k.encompasses(o)) return 0;
			return o < k.base ? 1 : -1;
		}
	}

	/**
	 * Sorted by base, each piece starting where the one before it ends.
	 */
	protected List<Knob> knobs = new ArrayList<Knob>();
	protected long length = 0;

	/**
	 * add and addFront make knobs only through this, so a subclass can substitute its own Knob
	 * type here.
	 */
	protected Knob manufactureKnob(long base, ByteSequence x) {
		return new Knob(base, x);
	}

	public void add(ByteSequence piece) {
		knobs.add(manufactureKnob(length, piece));
		// The running length becomes the next base: pieces of 100 and 50 bytes get bases 0 and 100
		// and a total length of 150.
		length += piece.getLength();
	}

	/**
	 * Every offset already held moves up by the new piece's length.
	 */
	public void addFront(ByteSequence piece) {
		long n = piece.getLength();
		for (Knob k : knobs) {
			// Shifted before the new knob is inserted, so the new one stays at 0; bases 0 and 100
			// with a 30-byte piece in front become 0, 30 and 130.
			k.base += n;
		}
		knobs.add(0, manufactureKnob(0, piece));
		length += n;
	}

	protected Knob findKnob(long offset) throws EOFException {
		// A negative index, for an offset outside every piece or an empty sequence, becomes an
		// EOFException.
		int i = Util.binaryIndex(knobs, offset, new KnobFinder());
		if (i < 0) throw new EOFException(offset + Messages.getString("Subsequence.4")); //$NON-NLS-1$
		return knobs.get(i);
	}

	public byte getByte(long offset) throws IOException {
		return findKnob(offset).getByte(offset);
	}

	public void setByte(long offset, byte newValue) throws IOException {
		findKnob(offset).setByte(offset, newValue);
	}

	public long getLength() {
		return length;
	}

	public boolean hasByteAt(long offset) {
		// Decided from the total length alone, without finding a knob.
		return offset >= 0 && offset < length;
	}

	public ByteSequence shrunk(long newLength) throws DecodeException {
		if (newLength > length) {
			throw new DecodeException(java.text.MessageFormat.format(Messages.getString("Subsequence.6"), //$NON-NLS-1$
				new Object[] { newLength, length }), this);
		}
		// The shrunk view still reaches its bytes through this sequence's knobs.
		return new Subsequence(this, 0, newLength);
	}

	public long getTrueOffset(long offset) {
		try {
			return findKnob(offset).getTrueOffset(offset);
		} catch (EOFException e) {
			// getTrueOffset declares no checked exception, so an offset outside every piece is
			// rethrown unchecked.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Reads no further than the end of the piece that holds pos; fullRead carries on from there.
	 */
	public int read(long pos, byte[] buffer, int offset, int length) throws IOException {
		Knob k = findKnob(pos);
		// Knob base 100, length 50, pos 140 and 20 bytes asked gives 10; the cast fits because the
		// minimum is at most the int length.
		int n = (int) Math.min(length, k.base + k.src.getLength() - pos);
		return k.read(pos, buffer, offset, n);
	}

	public Object getProperty(long offset, Object key) throws IOException {
		return findKnob(offset).getProperty(offset, key);
	}

	public FrankensteinByteSequence harden(long pos, long length) throws EOFException {
		return harden(knobs, pos, length);
	}

	/**
	 * A new FrankensteinByteSequence, based at 0, of Subsequences of the pieces that cover
	 * [pos, pos+length).
	 */
	public static FrankensteinByteSequence harden(List knobs, long pos, long length) throws EOFException {
		FrankensteinByteSequence rval = new FrankensteinByteSequence();
		long end = pos + length;
		// Every knob is visited; one outside the window gives from >= to and is skipped.
		for (Object o : knobs) {
			Knob k = (Knob) o;
			long kEnd = k.base + k.src.getLength();
			long from = Math.max(pos, k.base), to = Math.min(end, kEnd);
			// Offsets are made relative to the piece: window [90, 130) over pieces [0, 100) and
			// [100, 150) adds bytes 90 to 100 of the first and 0 to 30 of the second.
			if (from < to) rval.add(new Subsequence(k.src, from - k.base, to - from));
		}
		// The result falls short when the window runs past the last piece; the message gives the
		// offset where coverage stopped.
		if (rval.getLength() < length) {
			throw new EOFException((pos + rval.getLength()) + Messages.getString("Subsequence.4")); //$NON-NLS-1$
		}
		return rval;
	}
}
