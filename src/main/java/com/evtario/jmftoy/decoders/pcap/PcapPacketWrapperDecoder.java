/*
 * Decodes one classic pcap record: a 16-byte header of seconds, microseconds, included length and
 * original length, read in the byte order of the given EndianDecoder, followed by the captured
 * bytes.
 */
package com.evtario.jmftoy.decoders.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.TruncatedBuffer;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.EndianDecoder;

public class PcapPacketWrapperDecoder {
	public EndianDecoder dec;
	
	public PcapPacketWrapperDecoder(ByteSequence buffer, EndianDecoder endian)
	throws DecodeException {
		// dec must first cover the whole buffer so properLength can read the included length; it
		// is then replaced by a view exactly one record long.
		this.dec = endian.for_(buffer);
		this.dec = endian.for_(buffer.shrunk(this.properLength()));
	}

	/**
	 * E.g. an included length of 60 gives 76.
	 */
	public long properLength() {
		return 16 + this.getInclLen();
	}
	public long getTsSec() {
		return this.dec.uint32(0);
	}
	public long getTsUsec() {
		return this.dec.uint32(4);
	}
	public long getInclLen() {
		return this.dec.uint32(8);
	}
	public long getOrigLen() {
		return this.dec.uint32(12);
	}
	
	public ByteSequence getPayloadBuffer() {
		this.getInclLen();
		this.getOrigLen();
		final ShiftedSequence src = new ShiftedSequence(this.dec.getBuffer(), 16);
		return new TruncatedBuffer(src, this.getOrigLen());
	}
	
	/**
	 * E.g. 10 seconds and 500000 microseconds give 10.5.
	 */
	public double getTs() {
		return this.getTsSec() + (0.000001 * this.getTsUsec());
	}
	
}
