/*
 * Decodes an Ethernet II frame header: destination MAC at byte 0, source MAC at byte 6, EtherType
 * at byte 12, and the payload from byte 14 on, which can be decoded further when getType() equals
 * TYPE_IP.
 */
package com.evtario.jmftoy.decoders.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class EthernetPacketDecoder extends CommonDecoder {

	public static final int TYPE_IP = (int)0x0800;
	
	public EthernetPacketDecoder(ByteSequence buffer)
	throws DecodeException {
		super(buffer);
		// Values below 0x0600 are an 802.3 length rather than an EtherType, so such frames are
		// refused.
		if (getType() < (int)0x0600) {
			throw new DecodeException("I don't know how to parse packets with a length field");
		}
	}

	public String getDestination() {
		try {
			return asMACAddr(this.buffer, 0);
		} catch (IOException e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	public String getSource() {
		try {
			return asMACAddr(this.buffer, 6);
		} catch (IOException e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	public int getType() {
		return this.integer(96, 16);
	}
	
	/**
	 * Formats six bytes from offset as two-digit hex pairs; the first pair seeds the buffer so
	 * colons fall only between pairs.
	 */
	public static String asMACAddr(ByteSequence buffer, int offset) throws IOException {
		final StringBuffer rval = new StringBuffer(Util.hex(buffer.getUnsignedByte(offset), 2));
		for (int i = 1; i < 6; i++) {
			rval.append(':');
			rval.append(Util.hex(buffer.getUnsignedByte(offset+i), 2));
		}
		return rval.toString();
	}
	
	public ByteSequence getPayloadBuffer() {
		// 14 is two 6-byte addresses plus the 2-byte type.
		return new ShiftedSequence(this.buffer, 14);
	}
	
	
}
