/*
 * Computes the byte length of a scalable sequence extension from its 2-bit scalable mode and trims
 * the buffer to it. The mode bits at offset 36 are read first, and in temporal mode so is the
 * picture mux enable bit. Both reads come from the untrimmed buffer.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class SequenceScalableExtensionDecoder extends VideoExtensionDecoder {
	public static final int ID = 5;

	public static final int DATA_PARTITIONING = 0x0;
	public static final int SPATIAL_SCALABILITY = 0x1;
	public static final int SNR_SCALABILITY = 0x2;
	public static final int TEMPORAL_SCALABILITY = 0x3;
	
	public SequenceScalableExtensionDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);

		// The base of 42 bits covers the 32-bit start code, the 4-bit identifier, the 2-bit mode
		// and the 4-bit layer ID. Temporal mode adds 8 bits, or 9 when picture mux is enabled: 50
		// bits rounds up to 7 bytes, and so does 51. Spatial mode gives 91 bits, or 12 bytes. Data
		// partitioning and SNR stay at 42 bits, or 6 bytes.
		int bits = 42;
		switch (getScalableMode()) {
		case TEMPORAL_SCALABILITY:
			boolean pme = getPictureMuxEnable();
			bits += 1 + (pme ? 1 : 0) + 1 + 3 + 3;
			break;
		case SPATIAL_SCALABILITY:
			// Falling through into the empty cases adds nothing more.
			bits += 49;
		case DATA_PARTITIONING:
		case SNR_SCALABILITY:
			;
		}
		shrinkBuffer((bits + 7) / 8);
	}
	
	public int getScalableMode() {
		return integer(36, 2);
	}

	public int getLayerID() {
		return integer(38, 4);
	}

	public boolean getPictureMuxEnable() {
		return bit(42);
	}
	
}
