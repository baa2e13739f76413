/*
 * Reads a group-of-pictures header from the first 8 bytes of the sequence, which the constructor
 * cuts off before the base decoder sees them.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class GOPHeaderDecoder extends CommonDecoder {

	public static final int START_CODE = 0xB8;

	public GOPHeaderDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer.shrunk(8));
	}

	public int getTimeCode() {
		return integer(32, 25);
	}

	/**
	 * The 25 bits written from bit 32 include the drop-frame flag.
	 */
	public void setTimeCode(int newval) {
		setInteger(32, 25, newval);
	}

	public boolean getDropFrameFlag() {
		return bit(32);
	}

	public boolean getClosedGOP() {
		return bit(57);
	}

	public boolean getBrokenLink() {
		return bit(58);
	}

}
