/*
 * Wraps a 'meta' box and exposes only the inherited full-box header fields and its type constant.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class MetaBoxDecoder extends FullBoxDecoder {

	public MetaBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}

	public final static long
	BOX_TYPE = 0x6d657461L;	// 'meta'
	
}
