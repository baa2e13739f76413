/*
 * Reads pen colours from a 4-byte command. The foreground and background each have a 2-bit opacity
 * followed by a 6-bit colour. The edge colour takes the low 6 bits of the last byte.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

public class SetPenColorDecoder extends CommonDecoder {

	public static final int LENGTH = 4;

	public SetPenColorDecoder(ByteSequence buffer) {
		super(buffer);
	}

	public int getFgColor() {
		return integer(10, 6);
	}
	public int getFgOpacity() {
		return integer(8, 2);
	}
	public int getBgColor() {
		return integer(18, 6);
	}
	public int getBgOpacity() {
		return integer(16, 2);
	}
	public int getEdgeColor() {
		return integer(26, 6);
	}

}
