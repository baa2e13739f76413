/*
 * Decodes one type-length-value parameter: a 16-bit type, a 16-bit length, and the value bytes
 * after that 4-byte header. The constructor limits the buffer to header plus value, which
 * GenericMessageDecoder relies on when it advances by getLength(). The nested interfaces hold the
 * type codes that are compared against getParameterType.
 */
package com.evtario.jmftoy.decoders.opencas;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.HexDump;

import java.lang.reflect.UndeclaredThrowableException;

public class ParameterDecoder extends CommonDecoder {
	public ParameterDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);

		int ourLen = getParameterLengthD();
		// A length of 6 gives a 10-byte decoder. If the length field cannot be read, integerD
		// throws and construction fails, and GenericMessageDecoder then falls back to a raw
		// CommonDecoder.
		shrinkBuffer(4 + ourLen);
	}

	public int getParameterType() {
		return integer(0, 16);
	}

	public int getParameterLengthD() throws DecodeException {
		return integerD(16, 16);
	}

	/**
	 * Unchecked variant for callers that cannot declare DecodeException; the checked exception is
	 * wrapped in UndeclaredThrowableException.
	 */
	public int getParameterLength() {
		try {
			return getParameterLengthD();
		} catch (DecodeException de) {
			throw new UndeclaredThrowableException(de);
		}
	}

	/**
	 * The value bytes begin after the 4-byte type and length header.
	 */
	public ByteSequence getValue() {
		return new ShiftedSequence(buffer, 4);
	}

	public String getHexValue() {
		return HexDump.hexDump(getValue());
	}

	/**
	 * Parameter type codes for the VAM_OES message types. The low codes overlap with EIS_SCS: 0x02
	 * is SUPER_CAS_ID here, while 0x08 is SUPER_CAS_ID there. So the table to use depends on the
	 * message type.
	 */
	public interface VAM_OES {
		public static final int OES_CHANNEL_ID				= 0x01;
		public static final int SUPER_CAS_ID				= 0x02;
		public static final int ENTITLEMENT_RETURN_FLAG 	= 0x03;
		public static final int EMM_FORMAT 					= 0x04;
		public static final int SYNCHRONOUS_DELIVERY_MODE 	= 0x05;
		public static final int MAX_ASYNCHRONOUS_DELIVERY_DELAY = 0x06;
		public static final int MAX_SMARTCARD_IDS 			= 0x07;
		public static final int TRANSACTION_ID 				= 0x08;
		public static final int CA_PRIVATE_DATA 			= 0x09;
		public static final int ENTITLEMENT_ID 				= 0x0a;
		public static final int SMARTCARD_ID				= 0x0b;
		public static final int EXPIRATION_DATE				= 0x0c;
		public static final int ECM_GROUP 					= 0x0d;
		public static final int EMM_DATA 					= 0x0e;

		/**
		 * The three error codes have the same values, 0x7000 to 0x7002, in both tables.
		 */
		public static final int ERROR_STATUS				= 0x7000;
		public static final int ERROR_INFORMATION			= 0x7001;
		public static final int ERROR_DESCRIPTION			= 0x7002;
	}

	public interface EIS_SCS {
		public static final int EIS_CHANNEL_ID				= 0x01;
		public static final int PROGRAM_NUMBER_FLAG			= 0x02;
		public static final int PID_FLAG					= 0x03;
		public static final int MAX_SCG						= 0x04;
		public static final int ECM_GROUP					= 0x05;
		public static final int SCG_ID						= 0x06;
		public static final int SCG_REFERENCE_ID			= 0x07;
		public static final int SUPER_CAS_ID				= 0x08;
		public static final int ECM_ID						= 0x09;
		public static final int ACCESS_CRITERIA				= 0x0a;
		public static final int ACTIVATION_TIME				= 0x0b;
		public static final int ACTIVATION_PENDING_FLAG		= 0x0c;
		public static final int ELEMENTARY_PID				= 0x0d;
		public static final int PROGRAM_NUMBER				= 0x0e;
		public static final int TRANSPORT_STREAM_ID			= 0x0f;
		public static final int SCRAMBLED_FLAG				= 0x10;
		public static final int AC_CHANGED_FLAG				= 0x11;
		public static final int SCG_CURRENT_REFERENCE_ID	= 0x12;
		public static final int SCG_PENDING_REFERENCE_ID	= 0x13;
		public static final int MIN_AC_DELAY_START			= 0x14;
		public static final int CP_DURATION_CONFIG_MODE		= 0x15;
		public static final int NOMINAL_CP_DURATION			= 0x16;

		public static final int ERROR_STATUS	 			= 0x7000;
		public static final int ERROR_INFORMATION			= 0x7001;
		public static final int ERROR_DESCRIPTION			= 0x7002;
	}
}
