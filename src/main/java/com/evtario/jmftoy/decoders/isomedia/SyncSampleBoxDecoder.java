/*
 * Decodes an 'stss' box, which holds a 32-bit entry count followed by one 32-bit sample number per
 * entry.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class SyncSampleBoxDecoder extends FullBoxDecoder {

	public SyncSampleBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}

	public long getEntryCount() {
		return long_(boff_afterFull, 32);
	}

	public long getSampleNumber(int i) {
		// Entry 0 starts 32 bits after the count.
		return long_(boff_afterFull+32+32*i, 32);
	}

	public final static long
	BOX_TYPE = 0x73747373L;	// 'stss'


}
