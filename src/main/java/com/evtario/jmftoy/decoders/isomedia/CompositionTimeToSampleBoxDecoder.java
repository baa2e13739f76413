/*
 * Decodes a 'ctts' box, which holds a 32-bit entry count followed by 64-bit rows, each a 32-bit
 * sample count and then a 32-bit sample offset.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class CompositionTimeToSampleBoxDecoder extends FullBoxDecoder {

	public CompositionTimeToSampleBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}

	public long getEntryCount() {
		return long_(boff_afterFull, 32);
	}

	public long getSampleCount(int idx) {
		// Row idx 1 has its count at boff_afterFull+96 and its offset 32 bits later.
		return long_(boff_afterFull+32 + idx*64, 32);
	}

	public long getSampleOffset(int idx) {
		return long_(boff_afterFull+32 + idx*64+32, 32);
	}

	public final static long
	BOX_TYPE = 0x63747473L;	// 'ctts'


}
