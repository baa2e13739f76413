/*
 * Decodes an EISS section. The constructor trims the decoder to three bytes plus the 12-bit
 * section length, and the other getters locate the descriptor block and the trailing CRC from that
 * same total.
 */
package com.evtario.jmftoy.decoders.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.lang.reflect.UndeclaredThrowableException;

public class EISSSectionDecoder extends CommonDecoder {
	public EISSSectionDecoder(ByteSequence buffer)
			throws DecodeException {
		super(buffer);
		shrinkBuffer(3+getSectionLength());
	}
	
	public int getProperLength() {
		// Converts the checked DecodeException into an unchecked UndeclaredThrowableException, so
		// getDescriptorsBuffer and getCRC can use the length without declaring it.
		try {
			return 3+getSectionLength();
		} catch (DecodeException e) {
			throw new UndeclaredThrowableException(e);
		}
	}
	
	public int getTableID() {
		return integer(0,8);
	}
	public boolean getSectionSyntaxIndicator() {
		return bit(8);
	}
	public int getSectionLength() throws DecodeException {
		return integerD(12,12);
	}
	public int getFilterInfo() {
		return integer(3*8,16);
	}
	public int getSectionNumber() {
		return integer(6*8,8);
	}
	public int getLastSectionNumber() {
		return integer(7*8,8);
	}
	
	public ByteSequence getDescriptorsBuffer() {
		final int o = 8;
		// Runs from byte 8 up to the four CRC bytes; e.g. a section length of 27 gives 30 bytes in
		// total and 18 bytes of descriptors.
		return new Subsequence(buffer,o,getProperLength()-4-o);
	}
	
	public long getCRC() {
		// Reads the last four bytes of the section, with the end taken from the section length.
		return long_(8*(getProperLength()-4),32);
	}
	
	// descriptors assumed to start at a fixed byte offset of 17, up to the CRC
	public Subsequence getKludgeDescriptorsBuffer() {
		// Unlike getDescriptorsBuffer, the end here comes from the buffer's own length rather than
		// from getProperLength.
		return new Subsequence(buffer,17, buffer.getLength()-4-17);
	}
	
	public static final int TABLE_ID = 0xe0;
}
