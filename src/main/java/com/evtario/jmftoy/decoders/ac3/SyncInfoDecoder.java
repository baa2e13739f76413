/*
 * Checks and decodes the 5-byte AC-3 syncinfo header, then derives frame size, bit rate and frame
 * duration from its fscod and frmsizecod fields. The constructor validates the syncword and
 * narrows the buffer, after which the getters read bit fields through integer(bitOffset, width)
 * from CommonDecoder. Reserved codes are handled differently: getFrameLength and framePeriod
 * throw, while getBitRateKHz returns 0.
 */
package com.evtario.jmftoy.decoders.ac3;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

/**
 * The AC-3 syncinfo() at the start of each sync frame (ATSC A/52 section 5.3.1): syncword
 * 0x0B77 (16 bits), crc1 (16), fscod (2) and frmsizecod (6), 5 bytes in all.
 */
public class SyncInfoDecoder extends CommonDecoder
{
	public static final int SYNCWORD = 0x0B77;

	/** Every sync frame carries 6 audio blocks of 256 samples. */
	public static final int SAMPLES_PER_FRAME = 1536;

	/** Sample rate in Hz by fscod; fscod 3 is reserved. */
	private static final int[] SAMPLE_RATE = { 48000, 44100, 32000 };

	/** Nominal bit rate in kbit/s by frmsizecod/2 (A/52 Table 5.18). */
	private static final int[] BIT_RATE_KHZ = {
		32, 40, 48, 56, 64, 80, 96, 112, 128, 160,
		192, 224, 256, 320, 384, 448, 512, 576, 640,
	};

	/**
	 * Words (16 bits) per sync frame by frmsizecod, one column per fscod: 48, 44.1 and 32 kHz
	 * (A/52 Table 5.18). Only 44.1 kHz differs between the two codes of a pair, by one word of
	 * padding.
	 */
	private static final int[][] FRAME_SIZE_WORDS = {
		{   64,   69,   96 }, {   64,   70,   96 },
		{   80,   87,  120 }, {   80,   88,  120 },
		{   96,  104,  144 }, {   96,  105,  144 },
		{  112,  121,  168 }, {  112,  122,  168 },
		{  128,  139,  192 }, {  128,  140,  192 },
		{  160,  174,  240 }, {  160,  175,  240 },
		{  192,  208,  288 }, {  192,  209,  288 },
		{  224,  243,  336 }, {  224,  244,  336 },
		{  256,  278,  384 }, {  256,  279,  384 },
		{  320,  348,  480 }, {  320,  349,  480 },
		{  384,  417,  576 }, {  384,  418,  576 },
		{  448,  487,  672 }, {  448,  488,  672 },
		{  512,  557,  768 }, {  512,  558,  768 },
		{  640,  696,  960 }, {  640,  697,  960 },
		{  768,  835, 1152 }, {  768,  836, 1152 },
		{  896,  975, 1344 }, {  896,  976, 1344 },
		{ 1024, 1114, 1536 }, { 1024, 1115, 1536 },
		{ 1152, 1253, 1728 }, { 1152, 1254, 1728 },
		{ 1280, 1393, 1920 }, { 1280, 1394, 1920 },
	};

	/**
	 * Checks the syncword and trims the buffer to the 5 syncinfo bytes, so getLength gives the
	 * offset where bsi begins. fscod and frmsizecod are not checked here; getFrameLength and
	 * framePeriod refuse reserved values.
	 */
	public SyncInfoDecoder(ByteSequence buffer)
	throws DecodeException
	{
		super(buffer);

		int syncword = integerD(0, 16);
		if (SYNCWORD != syncword)
			throw new DecodeException("bad AC-3 syncword 0x" + Integer.toHexString(syncword), buffer);
		// Byte index 4 is the fifth byte; it must exist before the buffer is trimmed to 5.
		if (!buffer.hasByteAt(4))
			throw new DecodeException("AC-3 syncinfo shorter than 5 bytes", buffer);
		// After this the decoder's buffer is exactly the 5 syncinfo bytes, whatever follows in the
		// stream.
		shrinkBuffer(5);
	}

	/** crc1, found by report(decoder, "crc"). */
	public int getCrc() { return integer(16,16); }
	/**
	 * fscod is the top 2 bits of byte 4, which is bit 32 counted from the syncword's first bit.
	 */
	public int getFSCod() { return integer(32,2); }
	/**
	 * frmsizecod is the low 6 bits of that same byte.
	 */
	public int getFrmSizeCod() { return integer(34,6); }

	/**
	 * @return the nominal bit rate in kbit/s, or 0 for a reserved frmsizecod (above 37)
	 */
	public int getBitRateKHz() {
		// Both codes of a pair share one bit rate. For example, frmsizecod 28 and 29 both give
		// index 14, which is 384; frmsizecod 38 gives index 19, past the table, so the result is
		// 0.
		int index = getFrmSizeCod() >> 1;
		return (index < BIT_RATE_KHZ.length) ? BIT_RATE_KHZ[index] : 0;
	}

	/**
	 * @return the sample rate in Hz
	 * @throws DecodeException for the reserved fscod 3
	 */
	private int getSampleRate() throws DecodeException {
		// Two codes read the same field and refuse the same reserved value, so they must be
		// changed together.
		int fscod = getFSCod();
		if (fscod >= SAMPLE_RATE.length)
			throw new DecodeException("reserved AC-3 fscod " + fscod, buffer);
		return SAMPLE_RATE[fscod];
	}

	/**
	 * @return the whole sync frame's length in bytes, syncinfo included. For example, fscod 0
	 *         with frmsizecod 28 (384 kbit/s) gives 768 words, 1536 bytes.
	 * @throws DecodeException for fscod 3 or frmsizecod above 37
	 */
	public int getFrameLength() throws DecodeException {
		int fscod = getFSCod();
		int frmsizecod = getFrmSizeCod();
		if (fscod >= SAMPLE_RATE.length)
			throw new DecodeException("reserved AC-3 fscod " + fscod, buffer);
		if (frmsizecod >= FRAME_SIZE_WORDS.length)
			throw new DecodeException("reserved AC-3 frmsizecod " + frmsizecod, buffer);
		// The table holds 16-bit words, so the count is doubled to get bytes. For example, fscod 1
		// with frmsizecod 1 is 70 words, which is 140 bytes.
		return 2 * FRAME_SIZE_WORDS[frmsizecod][fscod];
	}

	/**
	 * @return the duration of one sync frame in 90 kHz ticks: 2880 at 48 kHz, about 3134.7 at
	 *         44.1 kHz and 4320 at 32 kHz
	 * @throws DecodeException for the reserved fscod 3
	 */
	public double framePeriod() throws DecodeException {
		// For example, 1536 * 90000 / 48000 = 2880 ticks; the floating-point division keeps the
		// fraction that 44.1 kHz produces.
		return SAMPLES_PER_FRAME * 90000.0 / getSampleRate();
	}
}
