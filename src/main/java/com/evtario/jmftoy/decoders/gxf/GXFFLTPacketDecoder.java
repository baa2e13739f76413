/*
 * Reads unsigned 32-bit values from an FLT payload through uint32: header values at 0 and 4, then
 * entry idx at 8+4*idx, so entry 2 is read at 16.
 */
package com.evtario.jmftoy.decoders.gxf;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.LSBFirstDecoder;

public class GXFFLTPacketDecoder extends LSBFirstDecoder
{
	public GXFFLTPacketDecoder(ByteSequence buffer) {
		super(buffer);
	}
	
	public long getFieldsPerFLT()	{ return uint32(0); }
	
	public long getCount()			{ return uint32(4); }
	
	public long getOffsetKilobytes(int idx) { return uint32(8+4*idx); }
}
