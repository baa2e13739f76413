/*
 * Decodes a message with a 5-byte header (8-bit protocol version, 16-bit type, 16-bit length)
 * followed by a payload of type-length-value parameters. The constructor trims the buffer to the
 * declared length. getParameters splits the payload into ParameterDecoder instances. The lookup
 * helpers re-run that split on every call and then filter by parameter type.
 */
package com.evtario.jmftoy.decoders.opencas;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.util.ArrayList;
import java.util.List;

public class GenericMessageDecoder extends CommonDecoder {
	public GenericMessageDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);

		int txLen = getMessageLength();
		// The header is 5 bytes, so a length of 12 limits the buffer to 17 bytes. This keeps any
		// following bytes out of the payload and out of the parameter walk.
		shrinkBuffer(5 + txLen);
	}


	public static final byte MAGIC = 0x02;

	public int getProtocolVersion() {
		return integer(0, 8);
	}

	public int getMessageType() {
		return integer(8, 16);
	}

	public int getMessageLength() {
		return integer(24, 16);
	}

	public ByteSequence getPayload() {
		return new ShiftedSequence(buffer, 5);
	}

	public List<CommonDecoder> getParameters() {
		ByteSequence payload = getPayload();
		long cursor = 0;
		List<CommonDecoder> rval = new ArrayList<CommonDecoder>();
		// Walks until the payload runs out. A parameter that fails to decode is kept as a raw
		// CommonDecoder, and the cursor still advances by its length.
		while (payload.hasByteAt(cursor)) {
			ShiftedSequence pBuf = new ShiftedSequence(payload, cursor);
			CommonDecoder p;
			try {
				p = new ParameterDecoder(pBuf);
			} catch (DecodeException de) {
				p = new CommonDecoder(pBuf);
			}
			rval.add(p);
			cursor += p.getLength();
		}
		return rval;
	}

	public ByteSequence getMatchingValue(int key) {
		// Returns the value of the first parameter with this type, or null when none matches. Raw
		// entries from a failed decode are never matched.
		for (CommonDecoder p : getParameters())
			if (p instanceof ParameterDecoder) {
				ParameterDecoder pd = (ParameterDecoder) p;
				if (pd.getParameterType() == key) return pd.getValue();
			}
		return null;
	}

	public List<ByteSequence> getMatchingValues(int key) {
		ArrayList<ByteSequence> rval = new ArrayList<ByteSequence>();
		// Collects the values of every matching parameter in payload order. The list is empty, not
		// null, when nothing matches.
		for (CommonDecoder p : getParameters())
			if (p instanceof ParameterDecoder) {
				ParameterDecoder pd = (ParameterDecoder) p;
				if (pd.getParameterType() == key) rval.add(pd.getValue());
			}
		return rval;
	}

	public Integer getInt(int key) {
		// Null when the parameter is absent; otherwise the first 32 bits of its value.
		ByteSequence x = getMatchingValue(key);
		if (x == null) return null;
		return (int) new CommonDecoder(x).long_(0, 32);
	}
	public Integer getShort(int key) {
		ByteSequence x = getMatchingValue(key);
		if (x == null) return null;
		// Same lookup as getInt, but reads only the first 16 bits.
		return (int) new CommonDecoder(x).long_(0, 16);
	}

	/**
	 * Message type codes, grouped by high byte: 0x02 for the data provision message, 0x04 for
	 * EIS_SCS and 0x05 for VAM_OES.
	 */
	public static final int EMMG_MUX_data_provision	= 0x0211;

	public static final int EIS_SCS_CHANNEL_SETUP 		= 0x0401;
	public static final int EIS_SCS_CHANNEL_TEST 		= 0x0402;
	public static final int EIS_SCS_CHANNEL_STATUS 		= 0x0403;
	public static final int EIS_SCS_CHANNEL_CLOSE 		= 0x0404;
	public static final int EIS_SCS_CHANNEL_ERROR 		= 0x0405;
	public static final int EIS_SCS_SCG_PROVISION 		= 0x0406;
	public static final int EIS_SCS_SCG_TEST 			= 0x0408;
	public static final int EIS_SCS_SCG_STATUS 			= 0x0409;
	public static final int EIS_SCS_SCG_ERROR 			= 0x040a;
	public static final int EIS_SCS_SCG_LIST_REQUEST 	= 0x040b;
	public static final int EIS_SCS_SCG_LIST_RESPONSE 	= 0x040c;

	public static final int VAM_OES_CHANNEL_SETUP 		= 0x0501;
	public static final int VAM_OES_CHANNEL_TEST            = 0x0502;
	public static final int VAM_OES_CHANNEL_STATUS          = 0x0503;
	public static final int VAM_OES_CHANNEL_CLOSE           = 0x0504;
	public static final int VAM_OES_CHANNEL_ERROR           = 0x0505;
	public static final int VAM_OES_ENTITLEMENT_REQUEST     = 0x0506;
	public static final int VAM_OES_ENTITLEMENT_RESPONSE    = 0x0507;
	public static final int VAM_OES_ENTITLEMENT_ERROR       = 0x0508;
}
