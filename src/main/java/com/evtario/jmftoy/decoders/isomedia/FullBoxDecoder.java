/*
 * Adds the full-box header, an 8-bit version and 24 flag bits, after the plain box header;
 * boff_afterFull marks where the box data starts.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class FullBoxDecoder extends BoxPacketDecoder {

	public FullBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}

	public final int
	boff_afterFull = boff_afterBH+32;
	
	//-----
	
	public int getVersion() {
		return integer(boff_afterBH, 8);
	}
	
	public boolean getFlag(int idx) {
		// Flag 0 is the lowest flag bit, the last of the 24.
		return bit(boff_afterBH+8+23-idx);
	}

}
