/*
 * Reads a program stream pack header of 14 bytes plus 0 to 7 stuffing bytes; the count comes from
 * the 3-bit field at bit 109. The clock reference base is read from bit 34, its 9-bit extension
 * from bit 70 and the mux rate from bit 80.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteSequence;

/** program stream pack header: 14 bytes plus pack stuffing. */
public class ProgramStreamPackHeaderDecoder extends CommonDecoder{
	public ProgramStreamPackHeaderDecoder(ByteSequence buffer) throws DecodeException{
		super(buffer);
		// The stuffing length is read before the view shrinks, so this header's byte 13 must
		// already be present.
		shrinkBuffer(14+getPackStuffingLength());
	}
	public static final int START_CODE = 0xBA;
	public TimeStamp getSystemClockReferenceBase() throws DecodeException{
		return ElementaryPacketDecoder.get33int(this, 4*8+2);
	}
	public int getSystemClockReferenceExtension(){
		return integer(4*8+3+33+1+1, 9);
	}
	public int getProgramMuxRate(){
		return integer(10*8, 22);
	}
	public int getPackStuffingLength(){
		return integer(13*8+5, 3);
	}
}
