/*
 * Reads the reply fields after the shared header: the current NPT at byte 8, a 16-bit scale
 * numerator and denominator at bytes 12 and 14, and a mode byte at byte 16.
 */
package com.evtario.jmftoy.decoders.lsc;

import com.evtario.jmftoy.ByteSequence;

public class LSCReplyDecoder extends LSCPacketDecoder {
	public LSCReplyDecoder(ByteSequence buffer) {
		super(buffer);
	}

	/**
	 * Codes 0x81 to 0x84 equal the pause, resume, status and reset request codes in this package
	 * plus 0x80.
	 */
	public static final int PAUSE_REPLY = 0x81;
	public static final int RESUME_REPLY = 0x82;
	public static final int STATUS_REPLY = 0x83;
	public static final int RESET_REPLY = 0x84;
	public static final int JUMP_REPLY = 0x85;
	public static final int PLAY_REPLY = 0x86;


	public int getCurrentNPT() {
		return (int) long_(64, 32);
	}
	public int getScaleNum() {
		return integer(96, 16);
	}
	public int getScaleDenom() {
		return integer(112, 16);
	}
	public int getMode() {
		return integer(128, 8);
	}
}
