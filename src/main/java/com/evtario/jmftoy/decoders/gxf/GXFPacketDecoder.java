/*
 * Validates a packet's 16-byte header and limits the buffer to the packet. The constructor rejects
 * buffers without the fixed bytes 00 00 00 00 01 at 0–4 and e1 e2 at 14–15, reads the 32-bit
 * length from bits 48..79, and trims the view to it. getPacketType reads byte 5 for comparison
 * with the PT_ constants.
 */
package com.evtario.jmftoy.decoders.gxf;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

/** This demultiplexed "wrapper" packet. */
public class GXFPacketDecoder extends CommonDecoder
{
	public static final int PT_MAP     = 0xBC;
	public static final int PT_MEDIA   = 0xBF;
	public static final int PT_EOS     = 0xFB;
	public static final int PT_FLT     = 0xFC;
	public static final int PT_UMF     = 0xFD; // user material format
	
	public GXFPacketDecoder(ByteSequence buffer) throws DecodeException
	{
		super(buffer);
		if(!properMagic(buffer))
			throw new DecodeException("GXF packets must begin with 00 00 00 00 01 ... e1 e2");
		
		long len = getPacketLength(); 
		// A length below 16 cannot hold the header itself; after trimming, a length of 100 leaves
		// payload bytes 16..99.
		if(len < 16)
			throw new DecodeException("packet_length is too small to accomodate header ("+len+"<16)");
			
		shrinkBuffer(len); 
	}
	
	public static boolean properMagic(ByteSequence buffer)
	{
		try {
			// hasByteAt(15) is checked first so short-circuiting keeps every read in range and
			// shorter buffers give false; bytes 14 and 15 are compared as unsigned values against
			// 0xe1 and 0xe2.
			return 
				buffer.hasByteAt(15) && 
				0x00 == buffer.getByte(0)          && 
				0x00 == buffer.getByte(1)          && 
				0x00 == buffer.getByte(2)          && 
				0x00 == buffer.getByte(3)          && 
				0x01 == buffer.getByte(4)          && 
				0xe1 == buffer.getUnsignedByte(14) && 
				0xe2 == buffer.getUnsignedByte(15)    ; 
		} catch (IOException e) {
			// this really should't happen
			throw new UndeclaredThrowableException(e, "impossible, I checked hasByteAt()");
		}
	}
	
	public int getPacketType()
	{
		return integer(40, 8);
	}
	
	public long getPacketLength() // 48..79
	{
		return long_(48, 32);
	}
	
	public ByteSequence getPayloadBuffer()
	{
		return new ShiftedSequence(buffer, 16);
	}	
}
