/*
 * Parses and builds program association sections. The constructor requires table_id 0 and a length
 * made of an 8-byte header, 4-byte PID entries and a 4-byte CRC. fabricate writes a single-program
 * section and then its CRC. getPID and firstPMTPID walk the entries that start at byte 8.
 * repairReservedBits rewrites the reserved bits, while checkBadReservedBits reports them to a
 * DiagnosticSink instead of throwing.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.MPEGTransportPacket;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.MessageFormat;

public class PASectionDecoder extends PATCommonDecoder {
	public PASectionDecoder(ByteSequence buffer) throws DecodeException, IOException {
		super(buffer);
		byte tableID = buffer.getByte(0);
		if (tableID != TABLE_ID)
			throw new DecodeException("P.A. Section must have table_id = 0 (!=0x"+Util.hex(0xff&tableID,2)+")", buffer);
		// The header and CRC take 12 bytes and each entry takes 4, so a well-formed section is a
		// multiple of 4; one entry gives 16.
		if (0 != getProperLength()%4) {
			System.err.println(HexDump.hexDump(buffer));
			throw new DecodeException("I expect a PAT Section to have a length that is an even multiple of 4. ("+getProperLength()+"%4 != 0)", buffer);
		}
	}

	public static final byte TABLE_ID = 0x00;

	public static ByteSequence fabricate(int pmtPID)
	{
		int transport_stream_id = 1;
		int version_number=1;
		int section_number=0;
		int last_section_number=0;

		// 8 header bytes, one 4-byte program entry and 4 CRC bytes make 16.
		byte[] rval_ = new byte[12+4]; //TODO support more PMT PIDs
		ByteSequence rval = new ByteArraySequence(rval_);
		CommonDecoder dec = new CommonDecoder(rval);

		dec.setInteger(0, 8, TABLE_ID);
		dec.setBit(8, true);
		dec.setBit(9, false);
		dec.setInteger(10, 2, 3);
		// section_length counts the bytes after the 3-byte prefix, so 16-3=13.
		dec.setInteger(12, 12, rval_.length-3);
		dec.setInteger(24, 16, transport_stream_id);
		dec.setInteger(40, 2, 3);
		dec.setInteger(42, 5, version_number);
		dec.setBit(47, true);
		dec.setInteger(48, 8, section_number);
		dec.setInteger(56, 8, last_section_number);

		dec.setInteger(64, 16, 1); // program_number = 1
		dec.setInteger(80, 3, 7); // reserved bits
		dec.setInteger(83, 13, pmtPID);
		try {
			// The CRC covers the first 12 bytes and is written into the last four, so it must come
			// after every field is set.
			ProgramMapTableDecoder.recalcCRC(rval);
			return rval;
		}
		catch (IOException e)
		{
			// The IOException is rethrown unchecked because this method declares no checked
			// exceptions.
			throw new UndeclaredThrowableException(e);
		}
	}

	/** Transport Stream ID */
	public int getTransportStreamID() { return integer(24,16); }

	public int getPIDCount() {
		// A proper length of 20 gives (20-12)/4 = 2 entries.
		return (getProperLength()-12)/4;
	}
	public Integer firstPMTPID() {
		// Entries with program number 0 are skipped, so null comes back when every entry is one of
		// those or there are none.
		for (int i=0; i<getPIDCount(); i++) {
			PATPID pat = getPID(i);
			if (!pat.isNIT())
				return pat.getPID();
		}
		return null;
	}

	public static class PATPID extends CommonDecoder implements Comparable{
		public PATPID(ByteSequence buffer) {
			super(buffer);
		}
		public int getProgramNumber() { return integer(0,16); }

		/**
		 * Bits 16-18 are the reserved bits and are skipped.
		 */
		public int getPID() { return integer(19, 13); }

		/**
		 * Only the program number is compared, so entries differing only in PID compare equal.
		 */
		public int compareTo(Object o) {
			PATPID arg = (PATPID)o;
			if (getProgramNumber()<arg.getProgramNumber()) return -1;
			if (getProgramNumber()>arg.getProgramNumber()) return 1;
			return 0;
		}

		public boolean isNIT() {
			return 0==getProgramNumber();
		}
	}

	/**
	 * @param i the 0-indexed PID List counter
	 */
	public PATPID getPID(int i) {
		// Entry 1 occupies bytes 12 to 15.
		return new PATPID(new Subsequence(buffer, 8+4*i, 4));
	}

	public void repairReservedBits() throws IOException {
		setBitD(8, true);
		setBitD(9, false);
		setIntegerD(10, 2, 3);
		setIntegerD(40, 2, 3);

		// Bit 64+32i+16 is the first of the three reserved bits ahead of entry i's PID.
		for (int i=0; i<getPIDCount(); i++)
			setInteger(64+32*i+16, 3, 7);

		// Rewriting bits invalidates the old CRC, so it is recomputed last.
		ProgramMapTableDecoder.recalcCRC(buffer);
	}

	public void checkBadReservedBits(DiagnosticSink diagSink) {
		Long packetNumber=null;
		try {
			packetNumber = MPEGTransportPacket.lookupPacketNumber(buffer);

			if (!bitD(8))
				diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic("section_syntax_indicator in PMT was not 1", packetNumber));
			if ( bitD(9))
				diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic("bit 9 in PMT was not 0", packetNumber));

			// Bits 10-11 and 40-41 are reserved fields that must read 1.
			for (int off: new int[]{10, 11, 40, 41}) {
				if (!bitD(off))
					diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic(MessageFormat.format("reserved bit {0} in PAT was not 1", off), packetNumber));
			}

			for (int i=0; i<getPIDCount(); i++) {
				for (int n=0; n<3; n++) {
					int off=n+64+32*i+16;
					if (!bitD(off))
						diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic(MessageFormat.format("reserved bit {0} in per-PID was not 1", off), packetNumber));
				}
			}
		}
		catch (Exception e) {
			// packetNumber is still null here if the lookup itself threw.
			diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic(e, packetNumber));
			e.printStackTrace();
		}
	}

}
