/*
 * Decodes an 'mvhd' box. The time fields are 64 or 32 bits wide depending on the version, which
 * moves the rate, volume and 3x3 matrix that follow them. The offsets boff_rate and boff_matrix
 * are computed once, after the superclass constructor.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class MovieHeaderBoxDecoder extends FullBoxDecoder {

	public MovieHeaderBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}
	
	public long getCreationTime() {
		if (getVersion()==1) {
			return long_(boff_afterFull, 64);
		} else {
			return long_(boff_afterFull, 32);
		}
	}
	
	public long getModificationTime() {
		if (getVersion()==1) {
			return long_(boff_afterFull+64, 64);
		} else {
			return long_(boff_afterFull+32, 32);
		}
	}
	
	public long getTimescale() {
		if (getVersion()==1) {
			return long_(boff_afterFull+64+64, 32);
		} else {
			return long_(boff_afterFull+32+32, 32);
		}
	}

	public long getDuration() {
		if (getVersion()==1) {
			return long_(boff_afterFull+64+64+32, 64);
		} else {
			return long_(boff_afterFull+32+32+32, 32);
		}
	}
	
	/**
	 * The rate follows the duration, 224 bits in for version 1 and 128 bits in for version 0.
	 */
	final int
	boff_rate = boff_afterFull + (getVersion()==1 ? 64+64+32+64 : 32+32+32+32);
	
	/**
	 * The matrix starts after the 32-bit rate, the 16-bit volume and 80 more bits.
	 */
	protected int
	boff_matrix = boff_rate + 32+16+16+64;
	// plus offsets to entries in matrix
	
	public float
	getRate() {
		return fixed(boff_rate, 32, 16);
	}
	
	public float
	getVolume() {
		return fixed(boff_rate+32, 16, 8);
	}
	
	public float
	getMatrix(int r, int c) {
		// The matrix is stored row by row, so (1,2) is entry 5.
		int q=r*3+c;
		// The cast to int makes the value signed; column 2 is divided by 2^30 and the other
		// columns by 2^16.
		return ((int) long_(boff_matrix+q*32, 32)) / matrixDivisor(c);
	}
	
	public long getNextTrackID() {
		// The next track ID follows the nine matrix entries and six more 32-bit fields.
		return long_(boff_matrix+9*32+6*32, 32);
	}
	
	public final static long
	BOX_TYPE = 0x6d766864L;	// 'mvhd'
}
