/*
 * Decodes a table directory: a 16-bit entry count followed by four-byte entries. Each entry holds
 * a one-bit external flag, a 7-bit type and a 24-bit offset, read by index.
 */
package com.evtario.jmftoy.decoders.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class EBITableDirectoryDecoder extends CommonDecoder {
	public EBITableDirectoryDecoder(ByteSequence buffer)
			throws DecodeException {
		super(buffer);
		// The count occupies bytes 0..1, so both bytes must exist before getProperLength can be
		// computed.
		if (! buffer.hasByteAt(1))
			throw new DecodeException("buffer too short to be "+EBITableDirectoryDecoder.class.getSimpleName(), buffer);
		final int properLength = getProperLength();
		// Trims only when the whole directory fits; e.g. a count of 3 needs 14 bytes, so byte 13
		// must exist, otherwise the decoder keeps the full buffer.
		if (buffer.hasByteAt(properLength-1))
			shrinkBuffer(properLength);
	}
	
	public int getCount() {
		return integer(0,2*8);
	}
	
	public boolean getExternal(int idx) throws DecodeException {
		// Entry idx begins at bit 16 + 32*idx; idx is not checked against getCount here.
		return bitD(2*8+4*8*idx);
	}
	public int getType(int idx) throws DecodeException {
		return integerD(2*8+4*8*idx+1,7);
	}
	public int getOffset(int idx) throws DecodeException {
		return integerD(2*8+4*8*idx+8,3*8);
	}
	
	public int getProperLength() {
		return 2 + 4*getCount();
	}
}
