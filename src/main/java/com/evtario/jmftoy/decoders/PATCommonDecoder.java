package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.MPEGCRC;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;

/**
 * The stuff that is the same between PAT and PMT sections.
 * @see PASectionDecoder
 * @see ProgramMapTableDecoder
 */
public class PATCommonDecoder extends CommonDecoder {
	public PATCommonDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		// Keeps the unshrunk buffer so that recalcCRC can write into the original bytes.
		rawBuffer=buffer;
		// Reads section_length through the checked accessor before shrinking, so a bad section
		// fails here.
		getSectionLength(); // trigger exception if reserved bits are wrong
		shrinkBuffer(getProperLength());
	}

	public int getProperLength()
	{
		try {
			// The 3 counts the table_id byte and the two bytes holding section_length.
			return 3+getSectionLength();
		}
		catch (DecodeException e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	/**
	 * may be different than buffer.getLength()
	 *
	 * if data is recovered from a torn mpegts file that
	 * has short section length values, but the TransportPackets are padded
	 * to 188 bytes.
	 */
	public ByteSequence rawBuffer;

	public int getTableID() { return integer(0, 8); }
	public boolean getSectionSyntaxIndicator() { return bit(8); }

	/** section length */
	public int getSectionLength() throws DecodeException { return integerD(12, 12); }
	public void setSectionLength(int newLength) { setInteger(12, 12, newLength); }

	public int getVersionNumber() { return integer(42,5); }

	public boolean getCurrentNextIndicator() throws DecodeException { return bitD(47); }
	public int getSectionNumber() { return integer(48, 8); }
	public int getLastSectionNumber() { return integer(56, 8); }

	/**
	 * skip the pointer field
	 *
	 * TODO abstract data into class independent of this
	 */
	public static ByteSequence skipOffset(ByteSequence payload) throws IOException
	{
		// The pointer byte counts bytes to skip. For example, 0 means the section starts at byte
		// 1.
		int offset = payload.getUnsignedByte(0);
		return new ShiftedSequence(payload, 1+offset);
	}

	/**
	 * stuff a packet with the pointer field set to pointerField.
	 */
	public static ByteSequence fabAddPointerField(int pointerField, ByteSequence PSI)
	{
		FrankensteinByteSequence rval = new FrankensteinByteSequence();
		// For example, pointerField 2 gives [2,0,0] followed by the PSI.
		byte[] pf = new byte[1+pointerField];
		pf[0] = (byte)pointerField;
		// stuff the byte between the pointer field and the packet with 0x00.
		// NOTE: this stuff byte is different from the "adaptation stuffing byte"
		// of 0xFF! XXX There is probably a rule about making sure this doesn't
		// happen at the beginning of a new frame.
		if (0<pointerField)
			Arrays.fill(pf, 1, pf.length, (byte)0);
		rval.add(new ByteArraySequence(pf));
		rval.add(PSI);
		return rval;
	}

	public void recalcCRC() throws IOException {
		// Limited to the proper length, so the CRC lands at the section's end and not in trailing
		// packet padding.
		recalcCRC(new Subsequence(rawBuffer, 0, getProperLength()));
	}

	public static void recalcCRC(ByteSequence buffer) throws IOException {
		MPEGCRC x = new MPEGCRC();
		long l = buffer.getLength();
		// The CRC covers everything except the last 4 bytes, where the result is written. The
		// buffer must be at least 4 bytes long.
		x.update(buffer, 0, (int)l-4);
		byte[] k = x.completion();
		buffer.setByte(l-4,k[0]);
		buffer.setByte(l-3,k[1]);
		buffer.setByte(l-2,k[2]);
		buffer.setByte(l-1,k[3]);
	}

	public long getCRC() {
		// For example, a proper length of 16 reads bits 96-127.
		return long_(8*(getProperLength()-4), 32);
	}
}
