/*
 * Checks for an MPEG audio sync word and trims the buffer to one frame. The frame length comes
 * from AudioHeaderDecoder, and the cut is placed at the next sync pattern found from that length
 * onward, or at the end of the buffer.
 */
package com.evtario.jmftoy.decoders.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;

public class AudioFrameDecoder extends CommonDecoder
{
	public AudioFrameDecoder(ByteSequence buffer)
	throws DecodeException
	{
		super(buffer);

		if( ! buffer.hasByteAt(3) )
		{
			throw new DecodeException
			(
				"buffer is way too short to contain an audio frame [" +
				buffer.getLength() +
				"]",
				buffer
			);
		}

		int syncword = integer(0,12);
		if( 0xfff != syncword ) throw new DecodeException("audio frame must begin with 0xfff", buffer);

		// If the header length cannot be computed, the search starts at byte 5 instead.
		int likelyEnd = 5;
		try { likelyEnd = properFrameLength(); }
		catch( Exception e) { e.printStackTrace(); }

		// Chop the buffer at the end of this frame.
		shrinkBuffer(huntAudioStartCode(buffer, likelyEnd));
	}

	public int properFrameLength()
	throws DecodeException
	{
		AudioHeaderDecoder ahd = new AudioHeaderDecoder(buffer);
		return ahd.properFrameLength();
	}

	public static long huntAudioStartCode(ByteSequence buffer, long scan)
	{
		if( ! buffer.hasByteAt(scan+1) )     return buffer.getLength();
		else try
		{
			int window = 0;
			window = (0xff & buffer.getUnsignedByte(scan)) << 8;
			window |= 0xff & buffer.getUnsignedByte(scan + 1);

			// Only the top 12 bits of the last two bytes are tested, so high bits left over from
			// the shift are ignored; for bytes 12 FF F3 starting at scan, the match occurs at
			// scan+1.
			while( 0xfff0 != (window & 0xfff0) )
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

	public ByteSequence getBuffer() { return buffer; }

}
