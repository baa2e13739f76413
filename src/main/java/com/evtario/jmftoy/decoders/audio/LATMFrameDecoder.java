/*
 * Finds and trims LATM audio frames, in which the 11-bit sync 0x2B7 is followed by a 13-bit length
 * that excludes the 3 header bytes.
 */
package com.evtario.jmftoy.decoders.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;

public class LATMFrameDecoder extends CommonDecoder
{
	public LATMFrameDecoder(ByteSequence buffer)
	throws DecodeException
	{
		super(buffer);

		shrinkBuffer( getProperLength() );
	}

	public static long huntAudioStartCode(ByteSequence buffer, long scan)
	{
		if( ! buffer.hasByteAt(scan+2) )     return buffer.getLength();
		else try
		{
			int window = 0;
			window = (0xff & buffer.getUnsignedByte(scan)) << 8;
			window |= 0xff & buffer.getUnsignedByte(scan + 1);

			// The mask keeps the top 11 bits, so 0x56e0 is 0x2B7 shifted left by 5; a candidate is
			// accepted only if hasNextStartCode also confirms it.
			while( 0x56e0 != (window & 0xffe0) || ! hasNextStartCode(buffer, scan) )
			{
				scan++;
				if( ! buffer.hasByteAt(scan+1) ) return buffer.getLength();
				window = window << 8;
				window |= 0xff & buffer.getUnsignedByte(scan + 1);
			}
			return scan;
		}
		catch(IOException ioe)       { return buffer.getLength(); }
	}

	public static boolean hasNextStartCode(ByteSequence buffer, long scan)
	{
		try
		{
			CommonDecoder dec = new CommonDecoder(new ShiftedSequence(buffer, scan));
			int len = 3 + dec.integer(11,13);
			int word = dec.integer(len*8, 11);
			// Confirms the candidate when the word at its length offset is the sync, when the
			// buffer lacks a byte at len+2, or when reading fails.
			return
				! buffer.hasByteAt(len + 2)
				||
				0x2b7 == word;
		}
		catch( Exception e ) { return true; }
	}

	public int getFrameLength() { return integer(11, 13); }

	public int getProperLength() { return getFrameLength() + 3; }
}
