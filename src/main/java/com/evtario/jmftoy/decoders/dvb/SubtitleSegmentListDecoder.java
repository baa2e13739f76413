/*
 * Decodes the two-byte prefix of a subtitle data block. It rejects the block unless the first byte
 * equals MAGIC, and getSegmentBuffer hands on everything after those two bytes.
 */
package com.evtario.jmftoy.decoders.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class SubtitleSegmentListDecoder extends CommonDecoder {
	public SubtitleSegmentListDecoder(ByteSequence buffer)
			throws DecodeException {
		super(buffer);
		if (MAGIC != getDataIdentifier())
			throw new DecodeException("data_identifier must be "+MAGIC+", not "+getDataIdentifier());
	}
	
	public int getDataIdentifier() {
		return integer(0, 8);
	}
	public int getSubtitleStreamId() {
		return integer(8, 8);
	}
	public static final int MAGIC = 0x20;
	
	/**
	 * The constructor does not trim the buffer, so everything after byte 1 is included.
	 */
	public ByteSequence getSegmentBuffer() {
		return new ShiftedSequence(buffer, 2);
	}
}
