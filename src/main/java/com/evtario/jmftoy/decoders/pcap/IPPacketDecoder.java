package com.evtario.jmftoy.decoders.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Bit positions count from the most significant bit of byte 0, so bit 96 is the start of byte 12.
 */
public class IPPacketDecoder extends CommonDecoder {
	public IPPacketDecoder(ByteSequence buffer) {
		super(buffer);
	}

	//the first nibble (4 bits) of a packet is a version
	public int getVersion() {
		return this.integer(0, 4);
	}

	// the next nibble is the length of the IP header in 32-bit words
	// usually if this is the 5, that represents 5 * 4 = 20 octet header length
	// there are additional options if it's 6 or more (24, 28, 32,...)
	public int getIHL() {
		return this.integer(4, 4);
	}

	//The next octet is the type of service.
	public int getTypeOfService() {
		return this.integer(8, 8);
	}

	// The next two octets are the total length of the packet.
	public int getTotalLength() {
		return this.integer(16, 16);
	}

	public static final int PROTOCOL_UDP = 17;
	public static final int PROTOCOL_TCP = 6;

	// Fragmentation fields
	public int getIdentification() { return this.integer(32, 16); }
	/**
	 * Bit 48 is the first flag bit of byte 6; this reads the second.
	 */
	public boolean getDoNotFragment() { return this.bit(48+1); }
	public boolean getMoreFragments() { return this.bit(48+2); }
	/**
	 * The 13-bit offset follows the three flag bits, at bits 51..63.
	 */
	public int getFragmentOffset() { return this.integer(3+48, 13); }

	public int getTimeToLive() { return this.integer(64, 8); }
	public int getProtocol() { return this.integer(64+8, 8); }
	public int getHeaderChecksum() { return this.integer(64+8+8, 16); }

	public String getSource() {
		try {
			// Source address starts at byte 12 and destination at byte 16.
			return dottedQuad(this.buffer, 96/8);
		} catch (IOException e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	public String getDestination() {
		try {
			return dottedQuad(this.buffer, 128/8);
		} catch (IOException e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	/**
	 * Four unsigned bytes printed in order, each 0..255.
	 */
	public static String dottedQuad(ByteSequence buffer, long offset) throws IOException {
		return buffer.getUnsignedByte(offset) + "." +
		buffer.getUnsignedByte(offset+1) + "." +
		buffer.getUnsignedByte(offset+2) + "." +
		buffer.getUnsignedByte(offset+3);
	}

	/**
	 * Total length counts the header, so with IHL 5 and total length 60 the payload starts at byte
	 * 20 and is 40 bytes long; bytes after the total length are left out.
	 */
	public ByteSequence getPayloadBuffer() {
		final int off = 4 * this.getIHL();
		return new Subsequence(this.buffer, off, this.getTotalLength() - off);
	}


}
