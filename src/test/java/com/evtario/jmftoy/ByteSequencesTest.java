/*
 * Exercises the views that sit over in-memory bytes: Subsequence bounds and shrinking,
 * FrankensteinByteSequence joining pieces at both ends and hardening, property lookups through
 * nested ShiftedSequence views, and TruncatedBuffer reads. Inputs come from bytes(), so each byte
 * value matches its position and can be checked directly.
 */
package com.evtario.jmftoy;

import static org.junit.Assert.*;

import com.evtario.jmftoy.decoders.DecodeException;

import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

/**
 * The rules of the views that nearly every decoder reads through.
 */
public class ByteSequencesTest {
	static ByteArraySequence bytes(int... v) {
		byte[] b = new byte[v.length];
		// Values are narrowed with a cast, so an argument above 127 reads back negative.
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return new ByteArraySequence(b);
	}

	@Test
	public void subsequenceStopsAtItsEndAndRefusesToGrow() throws Exception {
		// A window over positions 2 to 4, so getByte(0) is 2 and getByte(2) is 4.
		Subsequence s = new Subsequence(bytes(0, 1, 2, 3, 4, 5), 2, 3);
		assertEquals(2, s.getByte(0));
		assertEquals(4, s.getByte(2));
		assertTrue(s.hasByteAt(2));
		assertFalse(s.hasByteAt(3));
		try {
			s.getByte(3);
			fail("read past the end");
		} catch (EOFException expected) {
		}
		byte[] buf = new byte[10];
		// The 10-byte buffer is filled only up to the window's 3 bytes.
		assertEquals(3, AbstractByteSequence.fullRead(s, buf));
		try {
			s.shrunk(4);
			fail("grew");
		} catch (DecodeException expected) {
		}
		ByteSequence two = s.shrunk(2);
		assertFalse(two.hasByteAt(2));
		// Base 3 leaves 3 of the 6 bytes, and the test expects that length even though 100 was
		// asked.
		assertEquals(3, new SloppySubsequence(bytes(0, 1, 2, 3, 4, 5), 3, 100).getLength());
	}

	@Test
	public void frankensteinStitchesPiecesFrontAndBack() throws IOException {
		FrankensteinByteSequence f = new FrankensteinByteSequence();
		f.add(bytes(3, 4));
		f.add(bytes(5, 6, 7));
		f.addFront(bytes(1, 2));
		assertEquals(7, f.getLength());
		for (int i = 0; i < 7; i++) assertEquals(i + 1, f.getByte(i));
		assertFalse(f.hasByteAt(7));
		byte[] buf = new byte[7];
		assertEquals(7, AbstractByteSequence.fullRead(f, buf));
		assertEquals(7, buf[6]);

		// Positions 1 to 5 of the values 1 to 7, so the hardened copy reads 2 to 6.
		FrankensteinByteSequence h = f.harden(1, 5);
		assertEquals(5, h.getLength());
		for (int i = 0; i < 5; i++) assertEquals(i + 2, h.getByte(i));
		try {
			// Positions 5 to 7 run one past the length of 7.
			f.harden(5, 3);
			fail("hardened past the end");
		} catch (EOFException expected) {
		}
	}

	@Test
	public void shiftedSequenceAsksItsOwnPropertiesFirstThenHandsDown() throws IOException {
		final Object KEY = new Object();
		ShiftedSequence inner = new ShiftedSequence(bytes(0, 1, 2, 3, 4, 5, 6, 7), 2) {
			public Object getLocalProperty(long offset, Object key) {
				return key == KEY ? Long.valueOf(offset) : null;
			}
		};
		ShiftedSequence outer = new ShiftedSequence(inner, 3);
		// 8 bytes, less the inner shift of 2 and the outer shift of 3, leaves 3.
		assertEquals(3, outer.getLength());
		// Outer offset 0 is inner offset 3, which is position 5 in the bytes.
		assertEquals(5, outer.getByte(0));
		// the inner view sees the offset translated by the outer one
		assertEquals(4L, outer.getProperty(1, KEY));
		// A fresh key matches nothing anywhere in the chain, so the lookup ends in null.
		assertNull(outer.getProperty(1, new Object()));
		// a Subsequence over the view keeps the chain
		assertEquals(3L, new Subsequence(outer, 0, 2).getProperty(0, KEY));
	}

	@Test
	public void truncatedBufferReadStopsAtTheTruncationPoint() throws IOException {
		TruncatedBuffer t = new TruncatedBuffer(new ByteArraySequence(new byte[10]), 4);
		// Ten bytes are asked for, but the read ends at the truncation point of 4.
		assertEquals(4, t.read(0, new byte[10], 0, 10));
	}
}
