package com.evtario.jmftoy.decoders.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

/**
 * Base for video extensions; the identifier follows the 32-bit extension
 * start code.
 */
public class VideoExtensionDecoder extends CommonDecoder {

	public VideoExtensionDecoder(ByteSequence buffer) {
		super(buffer);
	}

	/**
	 * Bits 32-35. A sequence scalable extension reads SequenceScalableExtensionDecoder.ID here.
	 */
	public int getExtensionStartCodeIdentifier() {
		return integer(32, 4);
	}

}
