package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;

public class BoxPacketDecoder extends CommonDecoder {

	protected final int boff_extendedType;
	public final int boff_afterBH;
	
	public BoxPacketDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		// A size of 0 leaves the buffer unshrunk, so the box runs to the end of the data it was
		// given.
		if (0 != getSize_()) {
			// assuming this box is 32-bit length coded the box space should not be
			// allowed to extend beyond the box count given by getSize()
			shrinkBuffer(getSize());
		}
		// A size of 1 means a 64-bit size follows the type, which pushes the extended type 64 bits
		// later.
		if (1==getSize_()) {
			boff_extendedType = 64+64;
		} else {
			boff_extendedType = 64;
		}
		// Only 'uuid' boxes carry the 128-bit user type before the payload.
		boff_afterBH = boff_extendedType
					+ (getBoxType()==BOX_TYPE_UUID ? 128 : 0);
	}

	public long getSize() {
		long rval = getSize_();
		if (1 == rval) {
			return long_(64, 64);
		} else {
			return rval;
		}
	}
	
	public long getSize_() {
		return long_(0, 32);
	}
	
	public long getBoxType() {
		return long_(32, 32);
	}
	
	//----------------------
	
	public final static long
	BOX_TYPE_UUID = 0x75756964L;	// 'uuid'
	
	//----------------------
	
	public static String extractUTF8String(ByteSequence buffer)
	throws IOException
	{
		// The whole buffer becomes the string, and its length must fit in an int.
		byte[] x = new byte[(int) buffer.getLength()];
		AbstractByteSequence.fullRead(buffer, x);	// XXX So not fully checking for exceptions
		return new String(x,"UTF8");
	}
	
	/**
	 * Count the bytes of UTF-8 representation of a string that is
	 * represented (e.g. within an ISO box encoding) as a sequence
	 * of bytes that ends with a zero byte.
	 * @param buffer
	 * @param pos
	 * @return the number of occupied bytes (not including the terminator); this value is sufficient to
	 * select a subsequence for purposes of extracting the string
	 * @throws IOException
	 */
	public static int countBytesUTF8String(ByteSequence buffer, int pos)
	throws IOException
	{
		// Each nonzero byte moves the cursor by its count of leading one bits, or by one if it has none.
		int cursor = pos;
		int ones;
		while (buffer.hasByteAt(cursor)) {
		int b = buffer.getUnsignedByte(cursor);
		if (0==b) {
			return cursor-pos;
		} else {
			ones = countOnes8(b);
			cursor += Math.max(1, ones);
			continue;
		}
		}
		// Running out of bytes before a zero is not an error; the count scanned so far is
		// returned.
		return cursor-pos; // accept this being the end of stream
	}

	/**
	 * Counts the leading one bits of a byte from 0 to 8. For example, 0xE3 gives 3, and 0xFF gives
	 * 8 once 0x80>>8 reaches 0.
	 */
	private static int countOnes8(int bits8) {
		int rval = 0;
		while (true) {
			int trial = 0x80>>rval;
			if (0==trial || 0==(bits8&trial)) {
				break;
			} else {
				++rval;
			}
		}
		return rval;
	}

	//------
	
	public static float matrixDivisor(int c) {
		// Column 2 is 2.30 fixed point and the other columns are 16.16, so both 0x40000000 in
		// column 2 and 0x00010000 elsewhere give 1.0.
		if (2==c) {
			return 1<<30;
		} else {
			return 1<<16;
		}
	}

}
