/*
 * Parses the header of a service block and trims the buffer to the header plus the payload. The
 * first byte holds a 3-bit service number and a 5-bit block size. A service number of 7 adds a
 * second header byte with a 6-bit extended number, which moves the payload to byte 2.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class ServiceBlockDecoder extends CommonDecoder {
	public static final int ETX = 0x03;
	public static final int CR = 0x0d;
	public static final int CW0 = 0x80;
	public static final int DLW = 0x8c;
	public static final int SPA = 0x90;
	public static final int SPC = 0x91;
	public static final int SPL = 0x92;
	public static final int DF0 = 0x98;

	/**
	 * Pairs a control code with a readable string, which toString returns unchanged.
	 */
	public static class ControlCode {
		public final String interpretation;
		public ControlCode(String interpretation) {
			this.interpretation = interpretation;
		}
		public String toString() {
			return interpretation;
		}
	}

	public ServiceBlockDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		// With service number 7 and block size 5, the buffer keeps 5 + 2 = 7 bytes. The block size
		// field caps the payload at 31 bytes.
		shrinkBuffer(getBlockSize() + payloadOffset());
	}

	public int getServiceNumber() {
		return integer(0, 3);
	}
	public int getBlockSize() {
		return integer(3, 5);
	}
	public boolean hasExtendedServiceNumber() {
		return 0x07 == getServiceNumber();
	}
	public int getExtendedServiceNumber() {
		// Bits 8 and 9 are skipped, so this reads bits 10 to 15.
		return integer(10, 6);
	}
	public ByteSequence getBlockData() {
		return new ShiftedSequence(buffer, payloadOffset());
	}
	public int payloadOffset() {
		return hasExtendedServiceNumber() ? 2 : 1;
	}
	
}
