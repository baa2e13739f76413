/*
 * Decodes an 'stco' box, which holds a 32-bit entry count after the full-box header followed by
 * one 32-bit chunk offset per entry.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class ChunkOffsetBoxDecoder extends FullBoxDecoder {

	public ChunkOffsetBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}

	public long getEntryCount() {
		return long_(boff_afterFull, 32);
	}

	public long getChunkOffset(int idx) {
		// Offsets start 32 bits after the count, so idx 2 reads at boff_afterFull+96.
		return long_(boff_afterFull+32+idx*32, 32);
	}

	public final static long
	BOX_TYPE = 0x7374636FL;	// 'stco'


}
