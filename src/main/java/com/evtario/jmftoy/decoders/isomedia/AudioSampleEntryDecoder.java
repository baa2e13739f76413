/*
 * Reads audio sample entry fields at fixed bit offsets after the data reference index, and scales
 * the 32-bit sample rate down by 65536.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;

public class AudioSampleEntryDecoder extends SampleEntryDecoder {
	
	public AudioSampleEntryDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}

	public int getChannelCount() {
		return integer(boff_afterDRI+64, 16);
	}

	public int getSampleSize() {
		return integer(boff_afterDRI+64+16, 16);
	}

	public float getSampleRate() {
		// For example, a raw value of 0xAC440000 gives 44100.0.
		return long_(boff_afterDRI+128, 32)/65536.0f;
	}

}
