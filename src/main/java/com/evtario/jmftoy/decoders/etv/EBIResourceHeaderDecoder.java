/*
 * Decodes an EBI resource header: a 14-byte fixed part, a header extension whose length is stored
 * in byte 7 and, when a flag in byte 12 is set, a platform directory preceded by its own two-byte
 * length. The constructor works out where that directory length sits, stores it in PDLbyteOffset,
 * and trims the decoder to the end of whichever part comes last.
 */
package com.evtario.jmftoy.decoders.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class EBIResourceHeaderDecoder extends CommonDecoder {
	public EBIResourceHeaderDecoder(ByteSequence buffer)
			throws DecodeException {
		super(buffer);
		final boolean platformDirectoryPresent = getPlatformDirectoryPresent_();
		// This must be set before getPlatformDirectoryLength is called, because that getter reads
		// at this offset.
		PDLbyteOffset = 14 + getHeaderExtensionLength();
		if (platformDirectoryPresent) {
			// E.g. an extension length of 4 gives offset 18; a directory length of 10 then trims
			// to 18+2+10 = 30 bytes.
			shrinkBuffer(PDLbyteOffset + 2 + getPlatformDirectoryLength());
		} else {
			shrinkBuffer(PDLbyteOffset);
		}
	}
	
	public long getMagic() {
		return long_(0,32);
	}
	public long getMajor() {
		return integer(4*8,8);
	}
	public int getMinor() {
		return integer(5*8,8);
	}
	public int getType() {
		return integer(6*8,8);
	}
	public int getHeaderExtensionLength() {
		return integer(7*8,8);
	}
	public int getHeaderExtensionLength_() throws DecodeException {
		return integerD(7*8,8);
	}
	public int getPrivateUseScope() {
		return integer(8*8,24);
	}
	public int getPrivateUseScopeParam() {
		return integer(11*8,8);
	}
	/**
	 * Byte 12 holds four flags in its first four bits: private-use critical, reserved-extension
	 * critical, platform directory present and comment section absent.
	 */
	public boolean getPrivateUseCritical() {
		return bit(12*8);
	}
	public boolean getReservedExtensionCritical() {
		return bit(12*8+1);
	}
	public boolean getPlatformDirectoryPresent_() throws DecodeException {
		return bitD(12*8+2);
	}
	public boolean getPlatformDirectoryPresent() {
		return bit(12*8+2);
	}
	public boolean getCommentSectionAbsent() {
		return bit(12*8+3);
	}
	
	public ByteSequence getHeaderExtension() {
		return new Subsequence(buffer, 14, getHeaderExtensionLength());
	}
	
	public int getPlatformDirectoryLength() throws DecodeException {
		return integerD(PDLbyteOffset * 8, 16);
	}
	public ByteSequence getPlatformDirectory() {
		return new ShiftedSequence(buffer, PDLbyteOffset+2);
	}
	
	/**
	 * Byte offset of the platform directory length field, assigned only in the constructor.
	 */
	int PDLbyteOffset;
	
	public static final int MAGIC = 0x45424946; //EBIF
}
