/*
 * Reads a packet header byte and the service block header after it, and slices the buffer into
 * block data, packet data and a trailer.
 */
package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

public class CaptionChannelPacketDecoder extends CommonDecoder{

	public CaptionChannelPacketDecoder(ByteSequence buffer) {
		super(buffer);
	}
	
	public int getSequenceNumber(){
		return integer(0,2);
	}
	
	public int getPacketSizeCode(){
		return integer(2,6);
	}
	
	public int getPacketDataSize(){
		// Code 0 means 127 bytes, any other code c gives 2c-1, so code 5 gives 9; packet data and
		// trailer both use this size.
		int psc = getPacketSizeCode();
		if(psc==0)
			return 127;
		else
			return psc*2-1;
	}
	
	public int getServiceNumber(){
		return integer(8,3);
	}
	
	public int getBlockSize(){
		return integer(11,5);
	}
	
	public int getExtendedServiceNumber(){
		return integer(18,6);
	}
	
	public ByteSequence getBlockData(){
		// Service number 7 takes a third header byte for the extended service number, so block
		// data starts one byte later.
		return new ShiftedSequence(buffer, (getServiceNumber()==7) ? 3 : 2);
	}
	
	public ByteSequence getPacketData(){
		return new Subsequence(buffer, 1, getPacketDataSize());
	}
	
	public ByteSequence getGarbageTrailer(){
		return new ShiftedSequence(buffer, 1+getPacketDataSize());
	}
		
}
