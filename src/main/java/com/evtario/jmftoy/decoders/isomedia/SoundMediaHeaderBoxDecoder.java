/*
 * Decodes an 'smhd' box, whose balance is the 16-bit field right after the full-box header.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class SoundMediaHeaderBoxDecoder extends FullBoxDecoder {

	public SoundMediaHeaderBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}
	
	public int getBalance() {
		return integer(boff_afterFull, 16);
	}

	public final static long
	BOX_TYPE = 0x736D6864L;	// 'smhd'

}
