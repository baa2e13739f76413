/*
 * Decodes an 'hdlr' box, which holds a 32-bit handler type followed by a zero-terminated UTF-8
 * name.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;

public class HandlerReferenceBoxDecoder extends FullBoxDecoder {

	public HandlerReferenceBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}

	public long getHandlerType() {
		// The handler type follows one 32-bit field after the full-box header.
		return long_(boff_afterFull+32, 32);
	}
	
	public String getName() {
		try {
			// The name starts 32+32+96 bits, that is 20 bytes, past the full-box header.
			int cursor = (boff_afterFull+32+32+96)/8;
			// Only the bytes before the zero terminator are extracted.
			int n = BoxPacketDecoder.countBytesUTF8String(buffer, cursor);
			return BoxPacketDecoder.extractUTF8String(
					new Subsequence(buffer, cursor,n)
			);
		} catch (IOException e) {
			// A read failure yields a placeholder instead of an exception.
			e.printStackTrace();
			return "*decode failure*"; // XXX message need localization here
		}
	}


	public final static long
	BOX_TYPE = 0x68646C72L;		// 'hdlr'
	
}
