/*
 * Decodes an 'elst' box, whose fixed-width rows follow a 32-bit entry count. In version 1 the
 * segment duration and media time are each 64 bits wide instead of 32, which shifts the two 16-bit
 * rate fields that follow them.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class EditListBoxDecoder extends FullBoxDecoder {

	public EditListBoxDecoder(ByteSequence buffer) throws DecodeException {
		// Field initializers such as rowBitWidth run right after this call, so they can read the
		// version from the buffer.
		super(buffer);
	}

	// for use in this class only
	private int
	rowBitWidth = (getVersion()==1 ? 64+64 : 32+32)+16+16; 

	public long getEntryCount() {
		return long_(boff_afterFull, 32);
	}

	public long getSegmentDuration(int idx) {
		// Rows are 160 bits wide in version 1 and 96 bits otherwise, so in version 0 row 2 starts
		// at boff_afterFull+224.
		return long_(boff_afterFull+32 + idx*rowBitWidth, getVersion()==1 ? 64 : 32);
	}

	public long getMediaTime(int idx) {
		if (getVersion()==1) {
			return long_(boff_afterFull+32 + idx*rowBitWidth + 64, 64);
		} else {
			return long_(boff_afterFull+32 + idx*rowBitWidth + 32, 32);
		}
	}

	public int getMediaRateInteger(int idx) {
		if (getVersion()==1) {
			// The rate integer and fraction are two 16-bit halves after the media time.
			return integer(boff_afterFull+32 + idx*rowBitWidth + 64+64, 16);
		} else {
			return integer(boff_afterFull+32 + idx*rowBitWidth + 32+32, 16);
		}
	}

	public int getMediaRateFraction(int idx) {
		if (getVersion()==1) {
			return integer(boff_afterFull+32 + idx*rowBitWidth + 64+64+16, 16);
		} else {
			return integer(boff_afterFull+32 + idx*rowBitWidth + 32+32+16, 16);
		}
	}

	//------
	
	public final static long
	BOX_TYPE = 0x656c7374L;		// 'elst'
	
}
