/*
 * Base class for SEI message decoders. The constructor decodes the payload type and then the size,
 * each a run of 0xFF bytes plus one closing byte. It records the header length in offset1 and
 * shrinks the buffer to header plus payload. Subclasses reach the payload by skipping 8*offset1
 * bits or by calling skipPayloadTypeAndSize.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class SEIMessageDecoder extends CommonDecoder {
	public final int payloadType;
	public final int payloadSize;
	protected final int offset1;
	public long[] partitions;
	public SEIMessageDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		int[] offset={0};
		payloadType=ffDecode(buffer, offset);
		payloadSize=ffDecode(buffer, offset);
		offset1=offset[0];
		// For FF 05 10 the type is 260, the size 16, offset1 is 3, and 19 bytes remain.
		shrinkBuffer(offset[0]+payloadSize);
	}
	/**
	 * Re-decodes both header values to learn how many bits to skip; a DecodeException is wrapped
	 * because this method declares none.
	 */
	public VariableBitDecoder skipPayloadTypeAndSize() {
		VariableBitDecoder vbd = new VariableBitDecoder(this);
		try {
			int[] offset={0};
			ffDecode(buffer, offset);
			vbd.skip(offset[0]*8);
			int cursor=offset[0];
			ffDecode(buffer, offset);
			vbd.skip((offset[0]-cursor)*8);
			return vbd;
		} catch (DecodeException e) {
			throw new UndeclaredThrowableException(e);
		}
		
	}
	// sums bytes while they are 0xff, including the terminating byte
	public static int ffDecode(ByteSequence buffer, int[] offset) throws DecodeException {
		try {
			int rval=0;
			for(;;) {
				int x0 = buffer.getUnsignedByte(offset[0]++);
				rval+=x0;
				if (255!=x0) break;
			}
			return rval;
		} catch (IOException thrown) {
			throw new DecodeException(thrown);
		}
	}
	/**
	 * Same sum as above, read 8 bits at a time from a bit reader, which is left past the value.
	 */
	public static int ffDecode(VariableBitDecoder dec) throws DecodeException {
		int rval=0;
		for(;;) {
			int x0 = dec.integer(8);
			rval+=x0;
			if (255!=x0) break;
		}
		return rval;
	}
	public static int getPayloadType(ByteSequence buffer) throws DecodeException {
		int[] offset={0};
		return ffDecode(buffer, offset);
	}

}
