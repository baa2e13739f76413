/*
 * Reads a capture header that starts with the eight-byte MAGIC, followed by a 32-bit version at
 * byte 8 and a 32-bit datalink type at byte 12; packet records start at byte 16.
 */
package com.evtario.jmftoy.decoders.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class Pcap2HeaderDecoder extends CommonDecoder {
	
	public Pcap2HeaderDecoder(ByteSequence buffer) {
		super(buffer);
	}

	public int getVersion() {
		return (int)this.long_(64, 32);
	}
	
	public int getDatalinkType() {
		return (int)this.long_(96, 32);
	}
	
	public static final byte[] MAGIC = { 0x73, 0x6e, 0x6f, 0x6f, 0x70, 0x00, 0x00, 0x00 };
	
	public static boolean hasMagic(ByteSequence buffer) {
		boolean rval;
		// Checking the last magic index first means a buffer shorter than eight bytes returns
		// false instead of failing a read, and the loop stops at the first mismatching byte.
		if (rval = buffer.hasByteAt(MAGIC.length-1)) {
			try {
				for (int i = 0; rval && i < MAGIC.length; i++) {
					final byte b = MAGIC[i];
					rval = (b == buffer.getByte(i));
				}
			} catch (IOException e) {
				throw new UndeclaredThrowableException(e, "I checked hasByteAt!?");
			}
		}
		return rval;
	}
	
	public static final int ETHERNET = 4;
	
	public ShiftedSequence packetsBuffer() {
		return new ShiftedSequence(this.buffer, 128/8);
	}
	
	public ByteSequence getBuffer() {
		return this.buffer;
	}
	
}
