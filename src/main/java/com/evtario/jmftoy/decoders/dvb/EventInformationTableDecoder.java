/*
 * Decodes an event information table section, building on PATCommonDecoder's common section
 * handling and reading service, transport stream and network ids at fixed byte offsets.
 * getEventsBuffer exposes the event loop. EventDecoder reads one entry from the start of a buffer
 * it is given and trims itself to that entry's own length.
 */
package com.evtario.jmftoy.decoders.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.PATCommonDecoder;

import java.io.IOException;
import java.util.Date;

public class EventInformationTableDecoder extends PATCommonDecoder {
	public EventInformationTableDecoder(ByteSequence buffer) throws DecodeException, IOException {
		super(buffer);
	}
	
	public int getServiceId() {
		return integer(3*8, 16);
	}
	
	public int getTransportStreamId() {
		return integer(8*8, 16);
	}
	public int getOriginalNetworkId() {
		return integer(10*8, 16);
	}
	
	public int getSegmentLastSectionNumber() {
		return integer(12*8, 8);
	}
	public int getLastTableId() {
		return integer(13*8, 8);
	}
	
	/**
	 * Starts after the 14-byte header and leaves out the last four bytes of the buffer; e.g. a
	 * 50-byte buffer yields 32 bytes of events.
	 */
	public ByteSequence getEventsBuffer() {
		return new Subsequence(buffer, 14, buffer.getLength()-14 - 4);
	}

	public static class EventDecoder extends CommonDecoder {
		public EventDecoder(ByteSequence buffer) throws DecodeException {
			super(buffer);
			// A 12-byte fixed part followed by the descriptor loop; a loop length of 20 gives a
			// 32-byte entry.
			shrinkBuffer(12 + getDescriptorsLoopLength());
		}
		
		public int getEventId() {
			return integer(0, 16);
		}
		public long getStartTime() {
			// Start time is a 40-bit field in bytes 2..6, returned as a raw long.
			return long_(16, 8*5);
		}
		public static Date interpretStartTime(long startTime) {
			throw new UnsupportedOperationException("NYI");
		}
		public int getDuration() {
			return integer(56, 8*3);
		}
		public int getRunningStatus() {
			// Bytes 10..11 pack the running status (3 bits), the free CA flag (1 bit) and the
			// 12-bit descriptor loop length.
			return integer(80, 3);
		}
		public boolean getFreeCAMode() {
			return bit(80+3);
		}
		public int getDescriptorsLoopLength() {
			return integer(80+4, 12);
		}
		
		public ByteSequence getDescriptorsBuffer() {
			return new Subsequence(buffer, 12);
		}
	}
	
	public static final int TABLE_ID = 0x4e;
}
