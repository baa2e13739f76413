/*
 * Decodes an 'ftyp' box, which holds a 32-bit major brand and a 32-bit minor version followed by
 * 32-bit compatible brands up to the end of the buffer.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class FileTypeBoxDecoder extends BoxPacketDecoder {

	public FileTypeBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}
	
	/**
	 * The compatible brands begin 64 bits after the box header.
	 */
	private int
	boff_compatibleBrands = boff_afterBH+64;
	
	public long getMajorBrand() {
		return long_(boff_afterBH, 32);
	}
	
	public long getMinorVersion() {
		return long_(boff_afterBH+32, 32);
	}
	
	public long[] getCompatibleBrands() {
		// For example, a 24-byte box with a plain 8-byte header leaves 24-16=8 bytes, which gives
		// 2 brands.
		int n = (int) ((buffer.getLength() - (boff_compatibleBrands/8))/4);
		long[] rval = new long[n];
		for (int i=0; i<n; ++i) {
			rval[i] = long_(boff_compatibleBrands+32*i, 32);
		}
		return rval;
	}
	
	public final static long
	BOX_TYPE = 0x66747970L;	// 'ftyp'
}
