/*
 * Decodes one packet record: a 24-byte header of six 32-bit fields (three lengths, a drop count
 * and a two-part timestamp) followed by the captured bytes.
 */
package com.evtario.jmftoy.decoders.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class Pcap2PacketWrapperDecoder extends CommonDecoder {
	
	public Pcap2PacketWrapperDecoder(ByteSequence buffer)
	throws DecodeException {
		super(buffer);
		// The captured bytes must fit inside the record, e.g. an included length of 60 needs a
		// record length of at least 84; only then is the buffer narrowed to the record.
		if (24 + this.getIncludedLength() > this.getPacketRecordLength()) {
			throw new DecodeException("payload does not fit in packet ("+this.getIncludedLength()+"+24>"+this.getPacketRecordLength());
		}
		this.shrinkBuffer(this.getPacketRecordLength());
	}
	
	public int getOriginalLength() {
		return (int)this.long_(0, 32);
	}
	
	public int getIncludedLength() {
		return (int)this.long_(32, 32);
	}
	
	public int getPacketRecordLength() {
		return (int)this.long_(64, 32);
	}
	
	public int getCumulativeDrops() {
		return (int)this.long_(96, 32);
	}
	
	public int getTimestampSeconds() {
		return (int)this.long_(128, 32);
	}
	
	public int getTimestampMicroseconds() {
		return (int)this.long_(128+32, 32);
	}
	
	/**
	 * Captured bytes sit right after the 24-byte record header.
	 */
	public ByteSequence getPacketData() {
		return new Subsequence(this.buffer, 24, this.getIncludedLength());
	}
	
	
	
}
