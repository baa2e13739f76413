/*
 * Checks two SCTE-35 decoders on hand-built bytes: break_duration's flag, 33-bit duration and
 * length, and splice_schedule's count.
 */
package com.evtario.jmftoy.decoders.scte35;

import static org.junit.Assert.*;

import com.evtario.jmftoy.ByteArraySequence;

import org.junit.Test;

/**
 * break_duration(), as DPIScanner prints it: auto_return, then a 33-bit duration after 6 reserved
 * bits.
 */
public class SpliceBreakDurationBitsTest {
	@Test
	public void durationHasAll33Bits() throws Exception {
		// 0xff sets auto_return and, in its lowest bit, duration bit 32; the next four bytes,
		// 0x0000754E = 30030, are bits 31..0. The sixth byte lies past the structure, so the
		// length stays 5.
		SpliceBreakDurationDecoder d = new SpliceBreakDurationDecoder(new ByteArraySequence(new byte[] {(byte) 0xff, 0, 0, 0x75, 0x4e, 0x77}));
		assertTrue(d.getAutoReturn());
		assertEquals((1L << 32) + 30030, d.getDuration());
		assertEquals(5, d.getLength());
		// 0x7e clears both auto_return and bit 32, leaving a duration of 30030.
		d = new SpliceBreakDurationDecoder(new ByteArraySequence(new byte[] {0x7e, 0, 0, 0x75, 0x4e}));
		assertFalse(d.getAutoReturn());
		assertEquals(30030, d.getDuration());
	}

	/** splice_schedule(): splice_count is the command's first byte. */
	@Test
	public void spliceScheduleCountIsTheFirstByte() throws Exception {
		assertEquals(3, new SpliceScheduleCommandDecoder(new ByteArraySequence(new byte[] {3, 0, 0})).getSpliceCount());
	}
}
