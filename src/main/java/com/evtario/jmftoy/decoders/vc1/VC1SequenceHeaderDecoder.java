/*
 * Reads a sequence header as bit fields at fixed offsets, up to a display-extension flag at bit
 * 78. When that flag is set, 49 more bits follow it, so the flag read by getHrdParamFlag moves
 * from bit 79 to bit 128. The constructor computes that position once and trims the buffer to the
 * bytes covering it.
 */
package com.evtario.jmftoy.decoders.vc1;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.lang.reflect.UndeclaredThrowableException;

public class VC1SequenceHeaderDecoder extends CommonDecoder{

	static final int extBitOff = 79;
	protected int afterExtBits;
	
	public VC1SequenceHeaderDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		
		afterExtBits = extBitOff+(getDisplayExtD()?49:0);
		
		int length = afterExtBits + 1;
		// Rounds bits up to whole bytes: 80 bits give 10 bytes without the extension, and 129 bits
		// give 17 with it.
		shrinkBuffer( (length+7) / 8);
	}

	public int getProfile(){
		return integer(32,2);
	}
	
	public int getLevel(){
		return integer(34,3);
	}
		
	public int getColordiffFormat(){
		return integer(37,2);
	}
	
	public int getFrmrtqPostproc(){
		return integer(39,3);
	}
	
	public int getBitrtqPostproc(){
		return integer(42,5);
	}
	
	public boolean getPostprocflag(){
		return bit(47);
	}
	
	public int getMaxCodedWidth(){
		return integer(48,12);
	}
	
	public int getMaxCodedHeight(){
		return integer(60,12);
	}
	
	// value of bit at 78
	public boolean getDisplayExtD() throws DecodeException{
		return bitD(78);	
	}
	
	public boolean getDisplayExt() {
		try {
			return getDisplayExtD();
		} catch (Exception e) {
			throw new UndeclaredThrowableException(e);
		}
	}
	
	public boolean getHrdParamFlag() throws DecodeException{
		return bitD(afterExtBits);
	}

}
