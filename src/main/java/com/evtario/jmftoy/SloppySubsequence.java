/*
 * Builds a Subsequence whose length is clipped to the bytes actually available.
 */
package com.evtario.jmftoy;

/**
 * A Subsequence whose window is cut back to what the underlying sequence holds, instead of
 * failing when it reaches past the end.
 */
public class SloppySubsequence extends Subsequence {
	public SloppySubsequence(ByteSequence under, long start, long length) {
		// Length 100, start 90 and 20 asked gives 10; start 120 gives 0 instead of a negative
		// length.
		super(under, start, Math.min(length, Math.max(0, under.getLength() - start)));
	}
}
