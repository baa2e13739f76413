/*
 * Holds a four-byte header: the constructor trims the decoder's buffer to its first four bytes.
 */
package com.evtario.jmftoy.decoders.vc1;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public class VC1SequenceHeaderCDecoder extends CommonDecoder{
	
	public VC1SequenceHeaderCDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		int length = 4;
		shrinkBuffer(length);
	}

}
