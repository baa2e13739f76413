/*
 * Decodes the 4-byte MPEG audio frame header and derives the frame length from it. Fields are read
 * at fixed bit offsets after the 12-bit sync word. lookupBitRate maps layer and bitrate index to
 * kbit/s, and properFrameLength combines that rate with samples per frame and sampling rate.
 * Invalid layers or rates raise DecodeException, except in lookupBitRate, which throws unchecked
 * exceptions.
 */
package com.evtario.jmftoy.decoders.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class AudioHeaderDecoder extends CommonDecoder
{
	public static final int SYNC_WORD = 0x00000fff;
        /**
         * The layer constants hold the raw two-bit field value, so a higher number means a lower
         * layer.
         */
        public static final int LAYER_I = 3;     // Layer bits = 11
        public static final int LAYER_II = 2;    // Layer bits = 10
        public static final int LAYER_III = 1;   // Layer bits = 01

        /**
         * Values of the two-bit sampling frequency field; value 3 has no rate, and
         * getSamplingFrequencyHz rejects it.
         */
        public static final int SAMPLE_44_1 = 0;
        public static final int SAMPLE_48 = 1;
        public static final int SAMPLE_32 = 2;

	public AudioHeaderDecoder(ByteSequence buffer)
	throws DecodeException
	{
		super(buffer);

		int syncword = integer(0,12);
		if( 0xfff != syncword ) throw new DecodeException("MPEG audio header must begin with sync word 0xfff", buffer);

		// Every field the getters read lies within the first 32 bits.
		shrinkBuffer(4);
	}

	public ByteSequence getBuffer() { return buffer; }

	public boolean getID()                                 { return bit(12); }
	public int getLayer()                                  { return integer(13,2); }
	public boolean getProtectionBit()                      { return bit(15); }
	public int getBitrateIndex()                           { return integer(16,4); }
	public int getSamplingFrequency()                      { return integer(20,2); }
	public int getSamplingFrequencyHz()
	throws DecodeException
	{
		int sf = getSamplingFrequency();
		switch( sf )
		{
			case SAMPLE_44_1 : return 44100;
			case SAMPLE_48   : return 48000;
			case SAMPLE_32   : return 32000;
			default          : throw new DecodeException("invalid sampling frequency index " + sf );
		}
	}
	public boolean getPaddingBit()                         { return bit(22); }
	public boolean getPrivateBit()                         { return bit(23); }
	public int getMode()                                   { return integer(24,2); }
	public int getModeExtension()                          { return integer(26,2); }
	public boolean getCopyright()                          { return bit(28); }
	public boolean getOriginalNotCopy()                    { return bit(29); }
	public int getEmphasis()                               { return integer(30,2); }

	public static int lookupBitRate(int layer, int bitrateIndex)
	{
		switch( layer )
		{
			case LAYER_III : return L3_bitrates[bitrateIndex];
			case LAYER_II  : return L2_bitrates[bitrateIndex];
			case LAYER_I   : return 32 * bitrateIndex;
			default        : throw new IllegalArgumentException("no such layer <" + layer + '>');
		}
	}

	public static String describeBitRate(int layer, int bitrateIndex)
	{
		// Indexes 0 and 15 are answered before any lookup, and an unknown layer returns the
		// exception message, such as "no such layer <0>".
		if( 0 == bitrateIndex ) return "free";
		if( 14 < bitrateIndex || 0 > bitrateIndex ) return "forbidden";

		try { return lookupBitRate(layer, bitrateIndex) + " kbits/s"; }
		catch( Exception e ) { return e.getLocalizedMessage(); }
	}

	public final static int[] L2_bitrates = new int[]
	{
		0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0 // 0 is forbidden.
	};
	public final static int[] L3_bitrates = new int[]
	{
		0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 // 0 is forbidden.
	};

	public static String describeSamplingFrequency(int samplingFrequency)
	{
		switch( samplingFrequency )
		{
			case SAMPLE_44_1 : return "44.1 kHz";
			case SAMPLE_48   : return "48 kHz";
			case SAMPLE_32   : return "32 kHz";
			default          : return "reserved";
		}
	}

	public int getBitRateKbits()
	{
		return lookupBitRate( getLayer(), getBitrateIndex() );
	}

	public int samplesPerFrame()
	throws DecodeException
	{
		int layer = getLayer();
		switch( layer )
		{
			case LAYER_I   : return 384;
			case LAYER_II  : return 1152;
			case LAYER_III : return 1152;
			default        : throw new DecodeException("no such layer <" + layer + '>');
		}
	}

	public int properFrameLength()
	throws DecodeException
	{
		int samples_per_frame = samplesPerFrame();
		int bit_rate_k        = getBitRateKbits();
		int sample_rate       = getSamplingFrequencyHz();

		// A free-format index or a zero table entry gives a bit rate of 0, which is refused here
		// instead of yielding a zero length.
		if( sample_rate <= 0 || bit_rate_k <= 0 || samples_per_frame <= 0 )
		throw new DecodeException("stupid value");

		// For Layer III at 128 kbit/s and 44100 Hz: 1000*128*1152 = 147456000, divided by 44100
		// gives 3343, and divided by 8 gives 417 bytes.
		return 1000 * bit_rate_k * samples_per_frame / sample_rate / 8;
	}
}
