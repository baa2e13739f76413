/*
 * Decode failure that also keeps the decoder's field boundaries recorded up to the failing read.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.decoders.DecodeException;

public class VBDecodeException
extends DecodeException
{

	public final long[] partitions;
	
	public VBDecodeException(String msg, VariableBitDecoder dec)
	{
		super(msg, dec.dec.buffer);
		this.partitions = dec.partitionsArray();
	}

}
