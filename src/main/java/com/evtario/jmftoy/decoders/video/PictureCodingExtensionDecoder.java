/*
 * Reads the extension at fixed bit offsets: four 4-bit f-codes from bit 36, then the intra DC
 * precision, the picture structure and one-bit flags ending at bit 65. The constructor reads that
 * last flag and trims the buffer to 11 bytes when it is set, otherwise to 9 bytes, which cover
 * bits up to 71.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

/**
 * Picture coding extension, MPEG 6.3.10 With all optional parts included */
public class PictureCodingExtensionDecoder extends VideoExtensionDecoder {

	public static final int ID = 8; // PICTURE_CODING_EXTENSION_ID;
	
	public static final int TOP_FIELD = 1;
	public static final int BOTTOM_FIELD = 2;
	public static final int FRAME_PICTURE = 3;
	
	public PictureCodingExtensionDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);

		shrinkBuffer( getCompositeDisplayFlag() ? 11 : 9 );
	}

	public int getFCode(int s, int t) {
		// The field starts at bit 36 + 8s + 4t: (0,0) at 36, (0,1) at 40, (1,0) at 44 and (1,1) at
		// 48.
		return integer(36 + s * 8 + t * 4, 4);
	}

	public int[][] getFCode() {
		// The array is indexed [s][t], the same order as getFCode(s, t).
		return new int[][]{
			{ getFCode(0,0), getFCode(0,1) },
			{ getFCode(1,0), getFCode(1,1) },
		};
	}

	public int getIntraDCPrecision() {
		return integer(52, 2);
	}

	public int getPictureStructure() {
		return integer(54, 2);
	}

	public boolean getTopFieldFirst() {
		return bit(56);
	}

	public boolean getFramePredFrameDCT() {
		return bit(57);
	}

	public boolean getConcealmentMotionVectors() {
		return bit(58);
	}

	public boolean getQScaleType() {
		return bit(59);
	}

	public boolean getIntraVLCFormat() {
		return bit(60);
	}

	public boolean getAlternateScan() {
		return bit(61);
	}

	public boolean getRepeatFirstField() {
		return bit(62);
	}

	public boolean getChroma420Type() {
		return bit(63);
	}

	public boolean getProgressiveFrame() {
		return bit(64);
	}

	public boolean getCompositeDisplayFlag() {
		return bit(65);
	}

	public String interpretPictureStructure(int pictureStructure) {
		// The 2-bit field yields only 0 to 3, so the default case arises only for other arguments.
		switch (pictureStructure) {
		case 0 : return "reserved";
		case TOP_FIELD : return "top field";
		case BOTTOM_FIELD : return "bottom field";
		case FRAME_PICTURE : return "frame picture";
		default : return "impossible " + pictureStructure;
		}
	}
}
