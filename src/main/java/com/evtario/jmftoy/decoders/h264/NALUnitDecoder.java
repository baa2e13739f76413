/*
 * Splits an H.264 NAL unit into its header and its unescaped payload. Bytes 0 to 2 hold a start
 * code and byte 3 the NAL header. parsePayload copies the bytes from offset 4 into payload,
 * leaving out each 0x03 emulation-prevention byte, and rbsp wraps the result for subclasses.
 */
package com.evtario.jmftoy.decoders.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class NALUnitDecoder {

	public final ByteSequence buffer;
	public final ByteSequence payload;
	/**
	 * Reads the unescaped payload, so subclasses see RBSP bits with no 0x03 bytes; it is created
	 * only after parsePayload has filled the sequence.
	 */
	CommonDecoder rbsp;
	
	public NALUnitDecoder(ByteSequence buffer) throws DecodeException {
		FrankensteinByteSequence fbs = new FrankensteinByteSequence();
		payload=fbs;
		// x is 4 plus the escaped bytes scanned, e.g. a 5-byte body gives 9, the length passed to
		// shrunk.
		long x = 4+parsePayload( new ShiftedSequence(buffer,4), fbs );
		rbsp = new CommonDecoder(payload);
		this.buffer = buffer.shrunk(x);
	}
	public int getNalRefIdc() {
		// Bit 24 is the forbidden zero bit, so the 2-bit nal_ref_idc starts at bit 25 and the
		// 5-bit type at bit 27.
		return new CommonDecoder(buffer).integer(3*8+1,2);
	}

	public int getNalUnitType() {
		return new CommonDecoder(buffer).integer(3*8+1+2,5);
	}

	/**
	 * For 25 00 00 03 01 00 00 01 it adds 25 00 00, skips the 03, adds 01, and returns 5.
	 */
	public static long parsePayload(ByteSequence buffer, FrankensteinByteSequence tgt) {
		long fracture=0;
		long scan=0;
		try {
			for(;buffer.hasByteAt(scan);) {
				final byte c0 = buffer.getByte(scan);
				if (0!=c0) { ++scan; continue; }
				final boolean hasc2 = buffer.hasByteAt(scan+2);
				// With fewer than three bytes left, a zero is kept as data rather than matched.
				if (!hasc2) { ++scan; continue; }
				final byte c1 = buffer.getByte(scan+1);
				if (0!=c1) { ++scan; continue; }

				switch(buffer.getByte(scan+2)) {				
				// scan stays on the first zero of the next start code, so that code is neither
				// copied nor counted.
				case 1: // nal start code !
					// start-code-prefix-one-3bytes == 0x000001 
					break;

				case 3:
					// emulation-prevention-three-byte == 0x000003 
					tgt.add( new Subsequence(buffer,fracture,(scan+2)-fracture) );
					scan += 2+1;
					fracture=scan;
					continue;

				default:
					++scan;
					continue;
				}
				break;
			}
			if (scan>fracture)
				tgt.add( new Subsequence(buffer,fracture,scan-fracture) ); 
			return scan;
		} catch (IOException e) {
			throw new UndeclaredThrowableException(e, "Dude, I totally checked that");
		}
	}
	

}
