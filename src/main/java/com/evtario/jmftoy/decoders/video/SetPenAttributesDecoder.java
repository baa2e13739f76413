/*
 * Reads the pen attribute fields from the second and third bytes of a 3-byte command. Each getter
 * reads a fixed bit range, and none of them reads the first byte.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

public class SetPenAttributesDecoder extends CommonDecoder {

	public static final int LENGTH = 3;

	public SetPenAttributesDecoder(ByteSequence buffer) {
		super(buffer);
	}
	
	/**
	 * Bits 8-11 hold the text tag, 12-13 the offset and 14-15 the pen size. Bits 16-17 hold
	 * italics and underline, 18-20 the edge type and 21-23 the font style.
	 */
	public int getPenSize() {
		return integer(14, 2);
	}
	public int getFontStyle() {
		return integer(21, 3);
	}
	public int getTextTag() {
		return integer(8, 4);
	}
	public int getOffset() {
		return integer(12, 2);
	}
	public boolean getItalics() {
		return bit(16);
	}
	public boolean getUnderline() {
		return bit(17);
	}
	public int getEdgeType() {
		return integer(18, 3);
	}
	
}
