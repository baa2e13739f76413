/*
 * Decodes an 'mdhd' box. Version 1 stores the creation time, modification time and duration in 64
 * bits and version 0 stores them in 32, so each getter picks its offset by version. The timescale
 * is 32 bits in both versions, and the packed language code follows the duration.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class MediaHeaderBoxDecoder extends FullBoxDecoder {
	
	public MediaHeaderBoxDecoder(ByteSequence buffer) throws DecodeException {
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
	 * This runs after the superclass constructor, so the version is readable; version 1 skips 224
	 * bits and version 0 skips 128.
	 */
	private int
	boff_afterDuration = boff_afterFull + (getVersion()==1 ? 64+64+32+64 : 32+32+32+32);
	
	public String getLanguage() {
		char[] rval = new char[] {
				getLanguageChar(0),
				getLanguageChar(1),
				getLanguageChar(2)
		};
		return new String(rval);
	}

	public char getLanguageChar(int idx) {
		// The letters follow one pad bit, and each 5-bit value is added to the backtick, so 1
		// gives 'a'.
		return (char) ('`'+integer(boff_afterDuration+1+idx*5, 5));
	}

	public final static long
	BOX_TYPE = 0x6d646864L;	// 'mdhd'
	
}
