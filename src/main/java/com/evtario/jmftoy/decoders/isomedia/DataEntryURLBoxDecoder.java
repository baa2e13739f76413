/*
 * Decodes a 'url ' data entry box and reads its location string once, in the constructor, so that
 * getLocation only returns the stored value.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;

public class DataEntryURLBoxDecoder extends FullBoxDecoder {
	
	public DataEntryURLBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		
		int cursor = boff_afterFull/8;
		// If flag 0 is set and no bytes follow the full-box header, location stays null; otherwise
		// the zero-terminated UTF-8 string is read.
		if (getFlag(0) && ! buffer.hasByteAt(cursor)) {
			location = null;
		} else {
			try {
				int n = BoxPacketDecoder.countBytesUTF8String(buffer, cursor);
				location = BoxPacketDecoder.extractUTF8String(
						new Subsequence(buffer, cursor,n) );
				cursor += n + 1;
			} catch (IOException e) {
				// Read errors surface as a DecodeException tied to this buffer.
				throw new DecodeException(e, buffer);
			}
		}
	}

	//--------------------
	
	private String location;
	
	public String getLocation() {
		return location;
	}

	//--------------------

	public final static long
	BOX_TYPE = 0x75726C20L;		// 'url '

}
