/*
 * Decodes caption data carried in a registered user data SEI message. After the country code it
 * reads a fixed header, then stores the bit offset ccOff where the 24-bit caption entries begin.
 * The getters address entry i directly from ccOff.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class SEIDirecTVCaptionsDecoder extends SEIUserDataRegisteredDecoder {
	public final int manufacturerCode;
	public final int userDataTypeCode;
	public final int userDataCodeLength;
	public final boolean processCCDataFlag;
	public final boolean additionalDataFlag;
	public final int ccCount;
	public final int ccOff;
	public SEIDirecTVCaptionsDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		VariableBitDecoder vbd = skipCountryCode();

		manufacturerCode = vbd.integer(16);
		userDataTypeCode = vbd.integer(8);
		userDataCodeLength=vbd.integer(8);
		// One bit before the flags is skipped unread.
		vbd.skip(1);
		processCCDataFlag = vbd.bit();
		additionalDataFlag = vbd.bit();
		ccCount = vbd.integer(5);
		vbd.integer(8); // NB em_data flag ignored
		ccOff=vbd.afterLastDataBit();
		partitions = vbd.partitionsArray();

	}
	// each caption entry is 24 bits, starting at ccOff
	public boolean getCCValid(int i) { return bit(ccOff+i*24+5); }
	public int getCCType(int i) { return integer(ccOff+i*24+6, 2); }
	/**
	 * For i = 2 the data bytes start at ccOff+56 and ccOff+64.
	 */
	public int getCCData1(int i) { int raw = integer(ccOff+i*24+8, 8); return raw; }
	public int getCCData2(int i) { return integer(ccOff+i*24+16, 8); }
}
