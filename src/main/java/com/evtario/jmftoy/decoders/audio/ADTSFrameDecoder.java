/*
 * Reads fixed-position fields from an ADTS audio header and trims the buffer to the frame's
 * computed length. The constructor needs at least 8 bytes, then uses properLength to cut off any
 * data that follows. When the buffer is shorter than that length it is left unchanged, and
 * isTruncated reports true. getPayload hands the bits after the header to a VariableBitDecoder.
 */
package com.evtario.jmftoy.decoders.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.VariableBitDecoder;

public class ADTSFrameDecoder extends CommonDecoder
{
	public ADTSFrameDecoder(ByteSequence buffer)
	throws DecodeException
	{
		super(buffer);

		if( ! buffer.hasByteAt(7) ) throw new DecodeException("short ADTS header", buffer);

		// Shrinking only when a byte exists at index length means a buffer of exactly that many
		// bytes, or fewer, is kept as it is.
		int length = properLength();

		// Make sure to chop it accurately.
		if( buffer.hasByteAt(length) ) shrinkBuffer(length);
	}

	public boolean getID()                    { return bit(12);     }
	public int getLayer()                     { return integer(13,2); }

	public boolean getProtectionAbsent()      { return bit(15);     }
	public int getProfile()                   { return integer(16,2); }
	public static String interpretProfile(int profile)
	{
		switch( profile )
		{
			case 0 : return "main profile";
			case 1 : return "low complexity profile";
			case 2 : return "sampling rate scaleable";
			case 3 : return "reserved";
			default: return "reserved";
		}
	}

	public int getSamplingFrequencyIndex()    { return integer(18,4); }
	/**
	 * Index 4 yields "44100Hz", and any index outside 3 to 5 yields "reserved".
	 */
	public static String interpretSamplingFrequencyIndex(int sfi)
	{
		Integer Hz = interpretSamplingFrequencyIndexHz(sfi);
		if( null == Hz ) return "reserved";
		else             return "" + Hz + "Hz";
	}
	private static Integer interpretSamplingFrequencyIndexHz(int sfi)
	{
		switch( sfi )
		{
			case 3: return  48000;
			case 4: return  44100;
			case 5: return  32000;
			default: return  null;
		}
	}

	public boolean getPrivateBit()            { return bit(22);     }
	public int getChannelConfiguration()      { return integer(23,3); }
	public boolean getOriginalNotCopy()       { return bit(26);     }
	public boolean getHome()                  { return bit(27);     }

	public int getEmphasis()                  { return integer(28,2); }
	public boolean getCopyrightIdentificationBit()   { return bit(30);     }
	public boolean getCopyrightIdentificationStart() { return bit(31);     }

	public int getFrameLength()               { return integer(32,13); }
	public int properLength()                 { return getFrameLength() / 4; }

	public int getADTSBufferFullness()        { return integer(45,11); }
	public int getNumberOfRawDataBlocksInFrame()                { return integer(56,2);    }

	/**
	 * True when the buffer holds fewer bytes than properLength, which happens when the constructor
	 * had nothing to trim.
	 */
	public boolean isTruncated()
	{
		return buffer.getLength() < properLength();
	}

	public VariableBitDecoder getPayload()
	{
		VariableBitDecoder rval = new VariableBitDecoder(this);
		// Skipping 58 bits passes every header field read above, ending after the two
		// raw-data-block bits at 56 and 57.
		rval.skip(58);
		return rval;
	}
}
