/*
 * Decodes a network information table section. After the common section header comes a
 * length-prefixed network descriptor block, then a length-prefixed transport stream loop whose
 * entries TransportStreamDecoder reads. Every offset past the descriptors depends on their length,
 * so that offset is computed once in afterDescriptors.
 */
package com.evtario.jmftoy.decoders.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.PATCommonDecoder;

import java.io.IOException;

public class NetworkInformationTableDecoder extends PATCommonDecoder {
	public static class TransportStreamDecoder extends CommonDecoder {
		public TransportStreamDecoder(ByteSequence buffer)
				throws DecodeException {
			super(buffer);
			// Six fixed bytes plus the descriptor length held in the low 12 bits of bytes 4..5.
			shrinkBuffer(6 + getTransportDescriptorsLength());
		}
		
		public int getTransportStreamId() {
			return integer(0, 16);
		}
		public int getOriginalNetworkId() {
			return integer(2*8, 16);
		}
		public int getTransportDescriptorsLength() {
			return integer(4*8+4, 12);
		}
		public ByteSequence getTransportDescriptorsBuffer() {
			return new Subsequence(buffer,6);
		}
	}
	
	public NetworkInformationTableDecoder(ByteSequence buffer) throws DecodeException, IOException {
		super(buffer);
	}
	
	public int getNetworkId() {
		return integer(3*8, 16);
	}
	public int getNetworkDescriptorsLength() {
		// Low 12 bits of bytes 8..9; the top four bits are skipped.
		return integer(8*8+4, 12);
	}
	
	public ByteSequence getDescriptorsBuffer() {
		return new Subsequence(buffer, 10, getNetworkDescriptorsLength());
	}
	
	public int getTransportStreamLoopLength() {
		// The loop length sits in the low 12 bits of the two bytes at afterDescriptors; e.g. a
		// descriptor length of 6 puts it in bytes 16..17 and the loop at byte 18.
		return integer(afterDescriptors*8+4, 12);
	}
	
	public ByteSequence getTransportStreamLoop() {
		return new Subsequence(buffer, afterDescriptors+2, getTransportStreamLoopLength());
	}
	
	/**
	 * The field initializer runs after the superclass constructor, so buffer is already set when
	 * the descriptor length is read here.
	 */
	protected final int afterDescriptors = 10 + getNetworkDescriptorsLength();
	
	public static final int TABLE_ID = 64;
}
