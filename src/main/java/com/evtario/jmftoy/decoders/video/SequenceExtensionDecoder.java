/*
 * Reads a sequence extension at fixed bit offsets from bit 36 and trims the buffer to 10 bytes,
 * ending with the 5-bit field read by getFrameRateExtensionD at bits 75 to 79. Static helpers turn
 * the 8-bit profile-and-level value, its profile and level parts, and the chroma format into text.
 * They take plain ints, so callers can use them without a decoder.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class SequenceExtensionDecoder extends VideoExtensionDecoder {

	public static final int START_CODE = 0xB5;
	public static final int ID = 1;// SEQUENCE_EXTENSION_ID;

	public SequenceExtensionDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		shrinkBuffer(10);// bits up to frame_rate_extension_d, inclusive
	}

	public int getProfileAndLevelIndication() {
		return integer(36, 8);
	}

	public static final int LEVEL_HIGH = 0x4, LEVEL_HIGH_1440 = 0x6,
			LEVEL_MAIN = 0x8, LEVEL_LOW = 0xA;

	public static final int PROFILE_HIGH = 0x1, PROFILE_SPATIAL = 0x2,
			PROFILE_SNR = 0x3, PROFILE_MAIN = 0x4, PROFILE_SIMPLE = 0x5;

	public static String interpretProfile(int pr) {
		switch (pr) {
		case PROFILE_HIGH:
            return "high";
		case PROFILE_SPATIAL:
			return "spatially scalable";
		case PROFILE_SNR:
			return "SNR scalable";
		case PROFILE_MAIN:
            return "main";
		case PROFILE_SIMPLE:
			return "simple";
		default:
			return "reserved";
		}
	}

	public static String interpretLevel(int lv) {
		switch (lv) {
		case LEVEL_HIGH:
            return "high";
		case LEVEL_HIGH_1440:
			return "high 1440";
		case LEVEL_MAIN:
			return "main";
		case LEVEL_LOW:
			return "low";
		default:
			// Unlike interpretProfile, the unknown value is appended directly, as in reserved5.
			return "reserved" + lv;
		}
	}

	public boolean getProgressiveSequence() {
		return bit(44);
	}

	public int getChromaFormat() {
		return integer(45, 2);
	}

	public int getHorizontalSizeExtension() {
		return integer(47, 2);
	}

	public int getVerticalSizeExtension() {
		return integer(49,2);
	}

	public int getBitRateExtension() {
		return integer(51,12);
	}

	public int getVBVBufferSizeExtension() {
		// Bit 63, between the 12-bit bit rate extension ending at bit 62 and this field, is
		// skipped.
		return integer(64,8);
	}

	public boolean getLowDelay() {
		return bit(72);
	}

	public int getFrameRateExtensionN() {
		return integer(73,2);
	}

	public int getFrameRateExtensionD() {
		return integer(75,5);
	}

	public static final int CHROMA_4_2_0 = 1;
	public static final int CHROMA_4_2_2 = 2;
	public static final int CHROMA_4_4_4 = 3;

	public static String interpretChromaFormat(int chromaFormat) {
		switch (chromaFormat) {
		case CHROMA_4_2_0 : return "4:2:0";
		case CHROMA_4_2_2 : return "4:2:2";
		case CHROMA_4_4_4 : return "4:4:4";
		// Text for unlisted formats, including 0, comes from the Messages lookup.
		default : return Messages.getString("SequenceExtensionDecoder.14");
		}
	}

	public static String profileAndLevelString(int i) {
		// When bit 7 is clear, bits 4 to 6 give the profile and the low nibble the level: 0x48
		// gives profile 4 main and level 8 main. When bit 7 is set, only the listed escape codes
		// are named and any other value is reserved.
		if (0 == (i & 0x80)) {
			// high bit not set, profile and level coded directly
			int profile = extractProfile(i);
			int level = extractLevel(i);
			return "profile " + profile	+ " \"" + interpretProfile(profile)
					+ "\" , level " + level + " \"" + interpretLevel(level)
					+ "\"";
		} else {
			// high bit set, escape coded
			switch (i) {
			case 0x82 : return "4:2:2 profile @ High level";
			case 0x85 : return "4:2:2 profile @ Main level";
			case 0x8A : return "Multi-view profile @ High level";
			case 0x8B : return "Multi-view profile @ High1440 level" ;
			case 0x8D : return "Multi-view profile @ Main level";
			case 0x8E : return "Multi-view profile @ Low level";
			default: return "reserved";
			}
		}
	}
	public static int extractLevel(int profileAndLevel) {
		return profileAndLevel & 0xF;
	}

	public static int extractProfile(int profileAndLevel) {
		return (profileAndLevel >> 4) & 0x7;
	}

}
