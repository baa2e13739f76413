/*
 * Reads the start NPT at byte 8 and the scale as a 16-bit numerator and denominator at bytes 12
 * and 14. This matches where LSCReplyDecoder reads the same fields.
 */
package com.evtario.jmftoy.decoders.lsc;

import com.evtario.jmftoy.ByteSequence;

public class LSCResumeDecoder extends LSCPacketDecoder {
	public LSCResumeDecoder(ByteSequence buffer) {
		super(buffer);
	}

	public static final int OP_CODE = 0x02;

	public int getStartNPT() {
		return (int) long_(64, 32);
	}
	public int getScaleNum() {
		return integer(96, 16);
	}
	public int getScaleDenom() {
		return integer(112, 16);
	}
}
