/*
 * Decodes a TCP header from a buffer that starts at the header, reading fields at fixed bit
 * offsets. The data offset sets the header length, which the constructor checks against the buffer
 * and getPayload uses to find where the payload begins.
 */
package com.evtario.jmftoy.decoders.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class TCPPacketDecoder extends CommonDecoder {
	public TCPPacketDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		final int headerLen = this.headerLength();
		// Requires index headerLen-1, e.g. bytes 0..19 for a data offset of 5.
		if (!buffer.hasByteAt(headerLen-1)) {
			throw new DecodeException("buffer too small ("+buffer.getLength()+"<"+headerLen+")");
		}
	}
		
	/**
	 * Data offset counts 32-bit words: 5 gives 20 bytes, and the 4-bit maximum of 15 gives 60.
	 */
	public int headerLength() {
		return 4 * this.getDataOffset();
	}
	
	public int getSourcePort() {
		return this.integer(0, 16);
	}
	
	public int getDestinationPort() {
		return this.integer(16, 16);
	}
	
	public long getSequenceNumber() {
		return this.long_(32, 32);
	}
	
	public long getAcknowledgementNumber() {
		return this.long_(64, 32);
	}
	
	public int getDataOffset() {
		return this.integer(96, 4);
	}

	/**
	 * The six flags are bits 106..111, the low six bits of byte 13, with URG first.
	 */
	public boolean getURG() {
		return this.bit(96+10);
	}
	public boolean getACK() {
		return this.bit(96+11);
	}
	public boolean getPSH() {
		return this.bit(96+12);
	}
	public boolean getRST() {
		return this.bit(96+13);
	}
	public boolean getSYN() {
		return this.bit(96+14);
	}
	public boolean getFIN() {
		return this.bit(96+15);
	}
	
	public int getWindow() {
		return this.integer(96+16, 16);
	}
	
	public int getChecksum() {
		return this.integer(128, 16);
	}
	
	public int getUrgentPointer() {
		return this.integer(144, 16);
	}
	
	public boolean hasOptions() {
		return this.getDataOffset() > 5;
	}
	public int getOptions() {
		return this.integer(160, 24); // bytes 20..22 
	}
	public int getPadding() {
		return this.integer(160+24, 8); // byte 23
	}

	public ByteSequence getPayload() {
		final int base = this.headerLength();
		// Returns null rather than an empty sequence when nothing follows the header.
		if (this.buffer.hasByteAt(base)) {
			return new ShiftedSequence(this.buffer, base);
		} else {
			return null;
		}
	}
}
