/*
 * Base for sample entries, in which 48 bits after the box header come before a 16-bit data
 * reference index; boff_afterDRI marks where subclass fields start.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class SampleEntryDecoder extends BoxPacketDecoder {
	
	public SampleEntryDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}
	
	protected final int
	boff_afterDRI = boff_afterBH+64;
	
	public int getDataReferenceIndex() {
		return integer(boff_afterBH+48, 16);
	}

}
