/*
 * Adds the stop NPT, a 32-bit field right after the shared 8-byte header.
 */
package com.evtario.jmftoy.decoders.lsc;

import com.evtario.jmftoy.ByteSequence;

public class LSCPauseDecoder extends LSCPacketDecoder {
	public LSCPauseDecoder(ByteSequence buffer) {
		super(buffer);
	}

	public static final int OP_CODE = 0x01;

	public int getStopNPT() {
		return (int) long_(64, 32);
	}
}
