/*
 * Reads command fields at fixed bit offsets in the buffer as passed, without trimming it. The
 * accessors are not in bit order: the visible, row-lock and column-lock bits at 10 to 12 come
 * before the priority at bit 13.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

/**
 * DefineWindow (DFW) command included in Caption Defintion data block
 *
 */
public class DefineWindowDecoder extends CommonDecoder{

	public DefineWindowDecoder(ByteSequence buffer) {
		super(buffer);	}

	public int getWindowId(){
		return integer(5,3);
	}

	public int getPriority(){
		return integer(13,3);
	}
	
	/**
	 * Bits 32 to 35 sit after the horizontal anchor and before the row count at 36.
	 */
	public int getAnchorPoint(){
		return integer(32,4);
	}
	
	public boolean getRelativePositioning(){
		return bit(16);
	}
	
	public int getAnchorVertical(){
		return integer(17,7);
	}
	
	public int getAnchorHorizontal(){
		return integer(24,8);
	}
	
	public int getRowCount(){
		return integer(36,4);
	}
	
	public int getColumnCount(){
		return integer(42,6);
	}
	
	public boolean getRowLock(){
		return bit(11);
	}
	
	public boolean getColumnLock(){
		return bit(12);
	}
	
	public boolean getVisible(){
		return bit(10);
	}
	
	public int getWindowStyleId(){
		return integer(50,3);
	}
	
	public int getPenStyleId() {
		return integer(53,3);
	}

}
