package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.analysis.ScanningByteSequence;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.NoSuchElementException;

/**
 * Scans buffers supplied by a BufferSource, forward or backward, until a Scanner yields a result.
 */
public class Hunter {
	/**
	 * The knobs are ScanningByteSequence knobs. The IOException is wrapped because manufactureKnob
	 * declares no checked exceptions.
	 */
	public static class FrankencachingByteSequence extends FrankensteinByteSequence {
		@Override
		protected Knob manufactureKnob(long base, ByteSequence x) {
			try {
				return new ScanningByteSequence.Knob(base, x);
			} catch (IOException e) {
				throw new UndeclaredThrowableException(e);
			}
		}
	}

	public interface BufferSource {
		public ByteSequence moreBefore();

		public ByteSequence moreAfter();
	}

	public interface Scanner {

		/**
		 * Scanners must return these exact instances, since callers compare them by identity.
		 */
		public static final Object NEED_MORE_AFTER = new Object() {

			@Override
			public String toString() {
				return "need more after";
			}

		};

		public static final Object NEED_MORE_BEFORE = new Object() {

			@Override
			public String toString() {
				return "need more before";
			}

		};

		/**
		 * Evaluate the sequence at the given offset.
		 * 
		 * @param sequence
		 *            the data gathered so far
		 * @param relativeOffset
		 *            the offset into the sequence to evaluate
		 * @return null to move on to the next offset, NEED_MORE_AFTER or NEED_MORE_BEFORE to ask for more data,
		 *         or else the result
		 */
		public Object evaluate(ByteSequence sequence, long relativeOffset) throws Exception;
	}

	/**
	 * Scanning starts at offset 0 of the earliest buffer available. It returns null both when the
	 * data runs out and when the scanner throws.
	 */
	public static Object scanForward(BufferSource src, Scanner scanner) {
		Object rval;
		FrankensteinByteSequence fbs = new FrankencachingByteSequence();
		ByteSequence seq;
		try {
			seq = src.moreBefore();
		} catch (NoSuchElementException e) {
			seq = src.moreAfter();
		}
		fbs.add(seq);
		long offset = 0;
		while (true) {
			try {
				if (fbs.hasByteAt(offset)) {
					rval = scanner.evaluate(fbs, offset);
				} else {
					// Running past the gathered bytes is treated as a request for later data.
					rval = Scanner.NEED_MORE_AFTER;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null; // whoops!
			}

			if (rval == null) {
				++offset;
			} else if (rval == Scanner.NEED_MORE_AFTER) {
				try {
					seq = src.moreAfter();
					fbs.add(seq);
				} catch (NoSuchElementException e) {
					return null; // end of stream
				}
			} else if (rval == Scanner.NEED_MORE_BEFORE) { // prepend earlier data and shift the offset past it
				try {
					seq = src.moreBefore();
					fbs.addFront(seq);
					// The offset moves past the prepended bytes so it still points at the same
					// byte.
					offset += seq.getLength();
				} catch (NoSuchElementException e) {
					// With no earlier data, the scanner's request is dropped and scanning moves
					// forward.
					++offset; // no earlier data, move on
				}
			} else { // the scanner found a result
				return rval;
			}
		}
	}

	/**
	 * The first moreBefore call is not guarded here, so the source must have at least one earlier
	 * buffer.
	 */
	public static Object scanBackward(BufferSource src, Scanner scanner) {
		Object rval;
		FrankensteinByteSequence fbs = new FrankencachingByteSequence();
		ByteSequence seq = src.moreBefore();
		fbs.add(seq);
		// Scanning starts at the last byte. An empty first buffer gives -1, which immediately asks
		// for earlier data.
		long offset = seq.getLength() - 1;
		while (true) {
			try {
				if (offset < 0) {
					rval = Scanner.NEED_MORE_BEFORE;
				} else {
					rval = scanner.evaluate(fbs, offset);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null; // whoops!
			}

			if (rval == null) {
				--offset;
			} else if (rval == Scanner.NEED_MORE_AFTER) {
				try {
					seq = src.moreAfter();
					fbs.add(seq);
				} catch (NoSuchElementException e) {
					--offset; // no later data, move on
				}
			} else if (rval == Scanner.NEED_MORE_BEFORE) { // prepend earlier data and shift the offset past it
				try {
					seq = src.moreBefore();
				} catch (NoSuchElementException e) {
					return null; // end of stream
				}
				// A null return is also treated as the end of earlier data.
				if (seq == null) {
					return null; // end of stream
				}
				fbs.addFront(seq);
				offset += seq.getLength();
			} else { // the scanner found a result
				return rval;
			}
		}
	}

}
