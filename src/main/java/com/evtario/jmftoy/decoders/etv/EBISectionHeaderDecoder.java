/*
 * Decodes an EBI section header: three 24-bit fields (section header length, heap offset, heap
 * length), a one-byte extension length at byte 9, then the extension itself. The constructor trims
 * the decoder to those 10 bytes plus the extension.
 */
package com.evtario.jmftoy.decoders.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class EBISectionHeaderDecoder extends CommonDecoder {
	public EBISectionHeaderDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		shrinkBuffer(10+getHeaderExtensionLength_());
	}
	
	public int getShLength() {
		return integer(0, 3*8);
	}
	public int getHeapOffset() {
		return integer(3*8, 3*8);
	}
	public int getHeapLength() {
		return integer(6*8, 3*8);
	}
	
	public int getHeaderExtensionLength_() throws DecodeException {
		return integerD(9*8, 8);
	}
	public int getHeaderExtensionLength() {
		return integer(9*8, 8);
	}
	
	public ByteSequence getHeaderExtension() {
		// Starts right after the 10 fixed bytes.
		return new ShiftedSequence(buffer, 10);
	}
}
