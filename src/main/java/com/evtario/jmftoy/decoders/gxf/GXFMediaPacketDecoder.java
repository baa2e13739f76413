/*
 * Reads a media packet's header fields by bit position through CommonDecoder: type, track number,
 * two 32-bit field numbers and a validity flag at bit 119. getPayloadBuffer exposes the bytes from
 * 16 onward, past that 16-byte header.
 */
package com.evtario.jmftoy.decoders.gxf;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

public class GXFMediaPacketDecoder extends CommonDecoder
{
	public GXFMediaPacketDecoder(ByteSequence buffer)
	{
		super(buffer);
	}
	
	public int getMediaType()	// 0..7
	{
		return integer(0, 8);
	}
	
	public int getTrackNumber()	// 8..15
	{
		return integer(8, 8);
	}
	
	public long getMediaFieldnumber() 	// 16..47
	{
		return long_(16, 32);
	}
	
	public long getTimeLineFieldNumber() // 80..111
	{
		return long_(80, 32);
	}
	
	public boolean getTimeLineFieldNumberValid() // 119
	{
		return bit(119);
	}
	
	public ByteSequence getPayloadBuffer()
	{
		return new ShiftedSequence(buffer, 16);
	}
}
