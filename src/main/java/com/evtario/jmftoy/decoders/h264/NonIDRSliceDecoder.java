/*
 * Wraps a non-IDR slice NAL unit (type 1), adding nothing beyond the base header and payload
 * split.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class NonIDRSliceDecoder extends NALUnitDecoder {

	public static final int UNIT_TYPE = 1;

	public NonIDRSliceDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}

}
