/*
 * Reads the 24-byte global header of a classic pcap file and detects its byte order by which
 * decoder reads MAGIC from the first four bytes. The chosen decoder in dec then serves every field
 * getter, and packetsBuffer exposes the records that follow the header.
 */
package com.evtario.jmftoy.decoders.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.BigEndianDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.EndianDecoder;
import com.evtario.jmftoy.decoders.LittleEndianDecoder;
import com.evtario.jmftoy.pi.HexDump;

import java.io.IOException;

public class PcapHeaderDecoder {

	public static final int MAGIC = (int)0xa1b2c3d4;

	public final EndianDecoder dec;
	
	public PcapHeaderDecoder(ByteSequence buffer) throws DecodeException {
		try {
			// Little-endian is tried first; a header written big-endian reads as MAGIC only
			// through BigEndianDecoder. An IOException from either read is rethrown as a
			// DecodeException.
			if (MAGIC == new LittleEndianDecoder(buffer).int32D(0)) {
				this.dec = new LittleEndianDecoder(buffer);
			} else if (MAGIC == new BigEndianDecoder(buffer).int32D(0)) {
				this.dec = new BigEndianDecoder(buffer);
			} else {
				throw new DecodeException("Bad magic number : 0x"+HexDump.hexDump(new Subsequence(buffer, 0, 4)));
			}
		} catch (IOException e) {
			throw new DecodeException(e, buffer);
		}
	}

	public long getLength() {
		return this.dec.getBuffer().getLength();
	}

	public ByteSequence getBuffer() {
		return this.dec.getBuffer();
	}

	public int getVersionMajor() {
		return this.dec.uint16(4);
	}
	public int getVersionMinor() {
		return this.dec.uint16(6);
	}
	/**
	 * E.g. major 2 and minor 4 give "2.4".
	 */
	public String getVersion() {
		return this.getVersionMajor() + "." + this.getVersionMinor();
	}
	/**
	 * Only this zone offset is signed; sigfigs, snaplen and network are unsigned 32-bit values
	 * returned as long, so values above 2^31 stay positive.
	 */
	public int getThisZone() {
		return this.dec.int32(8);
	}
	public long getSigfigs() {
		return this.dec.uint32(12);
	}
	public long getSnaplen() {
		return this.dec.uint32(16);
	}
	
	public static final int ENCAP_ETHERNET = 1;
	
	public long getNetwork() {
		return this.dec.uint32(20);
	}
	
	public ByteSequence packetsBuffer() {
		return new ShiftedSequence(this.getBuffer(), 24);
	}


}
