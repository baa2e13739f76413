/*
 * Reads the country code that opens a registered user data SEI payload; subclasses call
 * skipCountryCode to get a reader placed just after it.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class SEIUserDataRegisteredDecoder extends SEIMessageDecoder  {
	public static final int PAYLOAD_TYPE=4;
	public int countryCode;
	public SEIUserDataRegisteredDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		VariableBitDecoder vbd=skipPayloadTypeAndSize();
		countryCode=countryCode(vbd);
	}
	// a leading 0xff is followed by an extension byte
	public static int countryCode(VariableBitDecoder vbd) throws DecodeException {
		int rval = vbd.integer(8);
		if (rval==0xff) {
			rval|=(vbd.integer(8)<<8);
		}
		return rval;
	}
	/**
	 * Builds a new reader from the message start, so each call is independent of the constructor's
	 * reader.
	 */
	protected VariableBitDecoder skipCountryCode() throws DecodeException {
		VariableBitDecoder vbd=skipPayloadTypeAndSize();
		SEIUserDataRegisteredDecoder.countryCode(vbd);
		return vbd;
	}
}
