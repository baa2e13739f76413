/*
 * Reads the 8-byte header shared by the LSC packet decoders: one byte each for version,
 * transaction id, op code and status code, then a 32-bit stream handle. Subclasses read their own
 * fields from bit 64 on.
 */
package com.evtario.jmftoy.decoders.lsc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

public class LSCPacketDecoder extends CommonDecoder {
	public LSCPacketDecoder(ByteSequence buffer) {
		super(buffer);
	}

	public static final int STATUS_REQUEST = 0x03;
	public static final int RESET_REQUEST = 0x04;


	public int getVersion() {
		return integer(0, 8);
	}
	public int getTransactionId() {
		return integer(8, 8);
	}
	public int getOpCode() {
		return integer(16, 8);
	}
	public int getStatusCode() {
		return integer(24, 8);
	}
	public int getStreamHandle() {
		return (int) long_(32, 32);
	}
}
