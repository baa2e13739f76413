/*
 * Reads a video media header box: a 16-bit graphics mode right after the full-box header, followed
 * by 16-bit opcolor entries.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class VideoMediaHeaderBoxDecoder extends FullBoxDecoder {
	public static final long BOX_TYPE = 1986881636L; // "vmhd"

	public VideoMediaHeaderBoxDecoder(ByteSequence buffer)
			throws DecodeException {
		super(buffer);
	}

	public int getGraphicsMode() {
		return integer(boff_afterFull, 16);
	}
	public int getOpcolor(int idx) {
		// Each entry follows the graphics mode in 16-bit steps, so idx 2 reads at boff_afterFull +
		// 48.
		return integer(boff_afterFull + 16 + idx * 16, 16);
	}
}
