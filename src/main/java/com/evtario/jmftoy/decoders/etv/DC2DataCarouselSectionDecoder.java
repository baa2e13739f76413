/*
 * Decodes a data carousel section made of a six-byte header, a DSM-CC payload and a trailing
 * 32-bit CRC. The constructor trims the decoder to three bytes plus the section length and does
 * not compare the table id against either constant.
 */
package com.evtario.jmftoy.decoders.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.lang.reflect.UndeclaredThrowableException;

public class DC2DataCarouselSectionDecoder extends CommonDecoder {
	public DC2DataCarouselSectionDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		shrinkBuffer(3 + getSectionLength_());
	}
	
	public int getTableID() {
		return integer(0,8);
	}
	public boolean getSectionSyntaxIndicator() {
		return bit(1*8);
	}
	/**
	 * The constructor uses this checked variant. getSectionLength wraps its DecodeException in an
	 * unchecked UndeclaredThrowableException for callers that cannot declare it.
	 */
	public int getSectionLength_() throws DecodeException {
		return integerD(12,12);
	}
	public int getSectionLength() {
		try {
			return getSectionLength_();
		} catch (DecodeException e) {
			throw new UndeclaredThrowableException(e);
		}
	}
	public int getFilterInfo() {
		return integer(3*8,16);
	}
	
	public ByteSequence getDSMCCBuffer() {
		// The payload runs from byte 6 up to the last four bytes; a 30-byte section gives 20
		// payload bytes.
		return new Subsequence(buffer, 6, buffer.getLength() - 6 - 4);
	}
	public long getCRC() {
		final long byteOff = buffer.getLength()-4;
		return this.long_(byteOff*8, 32);
	}
	
	public static final int TABLE_ID = 0xe3;
	public static final int TABLE_ID2 = 0xe4;
}
