/*
 * Decodes an 'stsz' box, which holds a 32-bit default sample size and a 32-bit sample count
 * followed by 32-bit per-sample entry sizes.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class SampleSizeBoxDecoder extends FullBoxDecoder {

	public SampleSizeBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}

	public long getSampleSize() {
		return long_(boff_afterFull, 32);
	}

	public long getSampleCount() {
		return long_(boff_afterFull+32, 32);
	}

	public long getEntrySize(int idx) {
		// For example, idx 3 reads at boff_afterFull+160.
		return long_(boff_afterFull+64+idx*32, 32);
	}

	public final static long
	BOX_TYPE = 0x7374737AL;	// 'stsz'
	
}
