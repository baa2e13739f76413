/*
 * Decodes the fixed header of one subtitling segment. The constructor rejects a buffer whose first
 * byte differs from SYNC_BYTE, then passes the segment's full byte size to shrinkBuffer, and the
 * getters read fields at fixed bit offsets.
 */
package com.evtario.jmftoy.decoders.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class BaseSubtitlingSegmentDecoder extends CommonDecoder {
	public BaseSubtitlingSegmentDecoder(ByteSequence buffer)
			throws DecodeException {
		super(buffer);
		if (SYNC_BYTE != getSyncByte())
			throw new DecodeException("wrong sync byte ("+getSyncByte()+" != "+SYNC_BYTE+")");
		shrinkBuffer(properLength());
	}
	
	/**
	 * Six header bytes (sync byte, type, two-byte page id, two-byte length) plus the payload
	 * length; e.g. a length of 10 gives 16.
	 */
	public int properLength() {
		return 6 + getSegmentLength();
	}
	
	public int getSyncByte() {
		return integer(0, 8);
	}
	public int getSegmentType() {
		return integer(8, 8);
	}
	public int getPageId() {
		return integer(16, 16);
	}
	public int getSegmentLength() {
		return integer(32, 16);
	}
	
	public static final int SYNC_BYTE = 0xf;
}
