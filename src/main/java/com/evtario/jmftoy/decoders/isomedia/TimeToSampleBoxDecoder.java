/*
 * Decodes an 'stts' box, which holds a 32-bit entry count followed by 64-bit rows, each a sample
 * count and then a sample delta.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class TimeToSampleBoxDecoder extends FullBoxDecoder {

	public TimeToSampleBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}

	public long getEntryCount() {
		return long_(boff_afterFull, 32);
	}

	public long getSampleCount(int idx) {
		// Row idx 2 has its count at boff_afterFull+160 and its delta 32 bits later.
		return long_(boff_afterFull+32+64*idx, 32);
	}

	public long getSampleDelta(int idx) {
		return long_(boff_afterFull+32+64*idx+32, 32);
	}

	public final static long
	BOX_TYPE = 0x73747473L;	// 'stts'

}
