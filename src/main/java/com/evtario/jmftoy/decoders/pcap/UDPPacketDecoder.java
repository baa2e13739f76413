/*
 * Decodes the fixed 8-byte UDP header as four 16-bit fields and exposes the bytes after it as the
 * payload.
 */
package com.evtario.jmftoy.decoders.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

public class UDPPacketDecoder extends CommonDecoder {
	
	public UDPPacketDecoder(ByteSequence buffer) {
		super(buffer);
		
	}

	public int getSourcePort() {
		return this.integer(0, 16);
	}
	
	public int getDestinationPort() {
		return this.integer(16, 16);
	}
	
	public int getPacketLength() {
		return this.integer(32, 16);
	}
	
	public int getChecksum() {
		return this.integer(48, 16);
	}

	/**
	 * Runs to the end of the buffer, not to getPacketLength.
	 */
	public ByteSequence getPayload() {
		return new ShiftedSequence(this.buffer, 8);
	}
}
