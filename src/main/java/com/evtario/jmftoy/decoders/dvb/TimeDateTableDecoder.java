/*
 * Decodes a time and date table section. The constructor reads the 12-bit section length and trims
 * the decoder to the three header bytes plus that length, and getUTCTime returns the 40-bit time
 * field as a raw long.
 */
package com.evtario.jmftoy.decoders.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class TimeDateTableDecoder extends CommonDecoder {
	public TimeDateTableDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		// A section length of 5 gives 8 bytes, exactly the header plus the time field.
		shrinkBuffer(3 + getSectionLength());
	}
	
	public int getTableID() {
		return integer(0,8);
	}
	
	public boolean getSectionSyntaxIndicator() {
		return bit(1*8);
	}
	
	public int getSectionLength() throws DecodeException {
		return integerD(12, 12);
	}
	
	public long getUTCTime() {
		return long_(3*8,8*5);
	}
	
	public static final int TABLE_ID = 0x70;
}
