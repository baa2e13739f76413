/*
 * Decodes an 'stsc' box, which holds a 32-bit entry count followed by rows of three 32-bit fields:
 * first chunk, samples per chunk and description index.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class SampleToChunkBoxDecoder extends FullBoxDecoder {

	public SampleToChunkBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}

	public long getEntryCount() {
		return long_(boff_afterFull, 32);
	}

	public long getFirstChunk(int idx) {
		// Each row is 96 bits, so row 2 begins at boff_afterFull+224.
		return long_(boff_afterFull+32+idx*3*32, 32);
	}

	public long getSamplesPerChunk(int idx) {
		return long_(boff_afterFull+32+idx*3*32+32, 32);
	}

	public long getSampleDescriptionIndex(int idx) {
		return long_(boff_afterFull+32+idx*3*32+32+32, 32);
	}

	public final static long
	BOX_TYPE = 0x73747363L;	// 'stsc'


}
