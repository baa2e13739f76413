/*
 * Decodes a picture header whose length depends on its content. The constructor reads the coding
 * type, finds where the optional motion-vector bits end, collects the extra information there with
 * snagCCBA, and trims the buffer to the bytes that cover it all.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.EOFException;
import java.lang.reflect.UndeclaredThrowableException;

public class PictureHeaderDecoder extends CommonDecoder{

	public static final int START_CODE = 0x00000000;
	private final int pelBackwardBOff;
	private byte[] extraInformation;
	
	public static final int I_FRAME = 1;
	public static final int P_FRAME = 2;
	public static final int B_FRAME = 3;
	
	public PictureHeaderDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		
		/*
		 * .....#####.determineLength.#####...
		 * sets location of full_pel_backward_vector
		 */
		int pct;
		// An EOFException wrapped in UndeclaredThrowableException becomes a checked
		// DecodeException; any other cause is rethrown unchanged.
		try {
			pct=getPictureCodingType();
			// P and B frames add 4 bits from bit 61, and B frames add 4 more, so the extra
			// information starts at 61 for I, 65 for P and 69 for B.
			pelBackwardBOff = 61 + ((pct==P_FRAME || pct==B_FRAME) ? 4 : 0);
		} catch (UndeclaredThrowableException e) {
			Throwable cause=e.getCause();
			if(cause instanceof EOFException){
				EOFException eof = (EOFException)cause;
				throw new DecodeException(eof);
			} else
				throw e;
		}
		
		int eipOff = pelBackwardBOff + (pct==B_FRAME ? 4 : 0);
		
		extraInformation = snagCCBA(eipOff);


		// Each extra byte counts as 9 bits, plus one final bit: a B frame with 2 bytes gives 69 +
		// 18 + 1 = 88 bits, or 11 bytes.
		int length = eipOff + extraInformation.length*9 +1;

		shrinkBuffer( bytesForBits(length) ); 
	}
	
	int bytesForBits(int nbits){
	
		return (nbits + 7) / 8;
	}
	
	/** 10 bits*/
	public int getTemporalReference(){
	    return integer(32, 10);
	}
	
	/** for example, a value of 1 means I-frame */
	public int getPictureCodingType(){
		
		return integer(42, 3);
	}
	
	public char getPictureCodingTypeChar(){
		switch(getPictureCodingType()){
		case I_FRAME: return('I');
		case P_FRAME: return('P');
		case B_FRAME: return('B');
		default: return('?');
		}
	}
	
	public int getVBVDelay(){
		return integer(45,16);
	}
	
	public boolean getFullPelForwardVector() throws DecodeException {
		return bitD(61);
	}
	
	public int getForwardFCode(){
		return integer(62,3);
	}
	
	public boolean getFullPelBackwardVector() throws DecodeException{
		return bitD(65);
	}
	
	public int getBackwardFCode() {
		return integer(66,3);
	}
	
	
	public byte[] getExtraInformation(){
		return extraInformation;
	}
  
}
