/*
 * Reads an extension whose display sizes follow three colour bytes when the colour description bit
 * at 39 is set, and otherwise start right after that bit.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

/**
 * display size fields start at bit 64 if colour_description==1<br>
 * otherwise, at bit 40
 *
 */
public class SequenceDisplayExtensionDecoder extends VideoExtensionDecoder {

	public static final int ID = 2;

	private int hsBoff;

	public SequenceDisplayExtensionDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		hsBoff = getColourDescription() ? 64 : 40;
		// Keeps 4 bytes past the size start, 12 or 9 bytes in all, covering both 14-bit sizes and
		// the bit between them.
		shrinkBuffer( hsBoff/8 +4);
	}

	public int getVideoFormat() {
		return integer(36, 3);
	}

	public boolean getColourDescription() throws DecodeException {
		return bitD(39);
	}

	public int getColourPrimaries() {
		return integer(40, 8);
	}

	public int getTransferCharacteristics() {
		return integer(48, 8);
	}

	public int getMatrixCoefficients() {
		return integer(56, 8);
	}

	public int getDisplayHorizontalSize() {
		return integer(hsBoff, 14);
	}

	public int getDisplayVerticalSize() {
		return integer(hsBoff + 15, 14);
	}

}
