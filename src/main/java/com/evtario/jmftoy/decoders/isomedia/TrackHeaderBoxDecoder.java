/*
 * Reads a track header box on top of the full-box header. The time, id and duration fields change
 * width with getVersion(), so the getters for them branch on it. The constructor works out two bit
 * offsets once, so the getters for layer, volume, matrix, width and height need no version check.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class TrackHeaderBoxDecoder extends FullBoxDecoder {
	public static final long BOX_TYPE = 1953196132L; // "tkhd"

	protected final int boff_layer;
	protected final int boff_width;

	public TrackHeaderBoxDecoder(ByteSequence buffer)
			throws DecodeException {
		super(buffer);

		// Offsets are in bits. Version 1 holds 64-bit creation and modification times, a 32-bit
		// track id, a 32-bit gap and a 64-bit duration, 256 bits in all. Version 0 makes all five
		// 32 bits wide, 160 in all. A further 64 bits are skipped before the layer.
		boff_layer = boff_afterFull +
				(getVersion() == 1 ? 256 : 160) + 64;

		boff_width = boff_layer +
				16 +				// layer[16]
				16 +				// alternate_group[16]
				16 +				// volume[8.8]
				16 +				// reserved[16]
				32 * 9;				// matrix[16.16]{9}
	}

	public long getCreationTime() {
		if (getVersion() == 1) {
			return long_(boff_afterFull, 64);
		} else {
			return long_(boff_afterFull, 32);
		}
	}
	public long getModificationTime() {
		if (getVersion() == 1) {
			return long_(boff_afterFull + 64, 64);
		} else {
			return long_(boff_afterFull + 32, 32);
		}
	}
	public long getTrackId() {
		if (getVersion() == 1) {
			return long_(boff_afterFull + 64 + 64, 32);
		} else {
			return long_(boff_afterFull + 32 + 32, 32);
		}
	}
	public long getDuration() {
		if (getVersion() == 1) {
			return long_(boff_afterFull + 64 + 64 + 32 + 32, 64);
		} else {
			return long_(boff_afterFull + 32 + 32 + 32 + 32, 32);
		}
	}

	public int getLayer() {
		return integer(boff_layer, 16);
	}
	public int getAlternateGroup() {
		return integer(boff_layer + 16, 16);
	}
	public float getVolume() {
		return fixed(boff_layer + 16 + 16, 16, 8);
	}
	public float getMatrix(int row, int column) {
		int index = row * 3 + column;
		// Entries are stored row by row as nine 32-bit values, so row 1, column 2 gives index 5
		// and offset boff_layer + 64 + 160. The raw value is narrowed to int before it is divided
		// by matrixDivisor(column).
		return (int) long_(boff_layer + 16 + 16 + 16 + 16 + 32 * index, 32) / matrixDivisor(column);
	}
	public float getWidth() {
		return fixed(boff_width, 32, 16);
	}
	public float getHeight() {
		return fixed(boff_width + 32, 32, 16);
	}
}
