package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.MPEGCRC;
import com.evtario.jmftoy.decoders.PATCommonDecoder;

import java.io.IOException;

/**
 * keeps a running tally of CRC errors seen
 */
public class CRCChecker {
	long crcErrors = 0; // only "bad" CRCs
	long count = 0; // total number of CRCs seen
	
	public CRCChecker() {}
	
	/**
	 * Every call adds one to count, so crcErrors never exceeds count.
	 */
	public void check(PATCommonDecoder decoder) {
		++count;
		try {
			if(!MPEGCRC.check(decoder.buffer)) {
				++crcErrors;
			}
		} catch (IOException e) {
			/* an unreadable section counts as a CRC error */
			++crcErrors;
		}
	}
	
	public String message() {
		return "CRC errors : " + crcErrors + "/" + count;
	}
}
