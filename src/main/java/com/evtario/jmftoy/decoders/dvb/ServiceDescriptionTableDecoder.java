/*
 * Decodes a service description table section. The section-level getters read the transport stream
 * and original network ids, and Service decodes one entry of the service loop, trimming itself to
 * that entry's length.
 */
package com.evtario.jmftoy.decoders.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.PATCommonDecoder;

import java.io.IOException;

public class ServiceDescriptionTableDecoder extends PATCommonDecoder {
	public ServiceDescriptionTableDecoder(ByteSequence buffer) throws DecodeException, IOException {
		super(buffer);
	}
	
	public int getTransportStreamId() {
		return integer(3*8, 16);
	}
	public int getOriginalNetworkId() {
		return integer(8*8, 16);
	}
	
	public static class Service extends CommonDecoder {
		public Service(ByteSequence buffer) throws DecodeException {
			super(buffer);
			// Five fixed bytes plus the descriptor loop; a loop length of 7 gives a 12-byte entry.
			shrinkBuffer(5 + getDescriptorsLoopLength());
		}
		
		public int getServiceId() {
			return integer(0, 16);
		}
		/**
		 * Byte 2 carries the two EIT flags in its lowest two bits.
		 */
		public boolean getEITScheduleFlag() {
			return bit(16 + 6);
		}
		public boolean getEITPresentFollowingFlag() {
			return bit(16 + 7);
		}
		public int getRunningStatus() {
			// Bytes 3..4 pack the running status (3 bits), free CA mode (1 bit) and the 12-bit
			// loop length.
			return integer(16 + 8, 3);
		}
		public boolean getFreeCAMode() {
			return bit(16 + 11);
		}
		public int getDescriptorsLoopLength() {
			return integer(16 + 12, 12);
		}

		public ByteSequence getDescriptorsBuffer() {
			return new Subsequence(buffer, 5);
		}
	}
			
	public static final int TABLE_ID = 0x42;
}
