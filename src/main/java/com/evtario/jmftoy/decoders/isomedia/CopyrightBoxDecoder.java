/*
 * Decodes a 'cprt' box, which holds a packed three-letter language code after the full-box header
 * followed by a UTF-8 notice that fills the rest of the buffer.
 */
package com.evtario.jmftoy.decoders.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;

public class CopyrightBoxDecoder extends FullBoxDecoder {

	public CopyrightBoxDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
	}
	
	public String getLanguage() {
		char[] rval = new char[] {
				getLanguageChar(0),
				getLanguageChar(1),
				getLanguageChar(2)
		};
		return new String(rval);
	}

	public char getLanguageChar(int idx) {
		// Each letter is 5 bits after one pad bit, added to the backtick character, so a value of
		// 5 gives 'e'.
		return (char) ('`'+integer(boff_afterFull+1+idx*5, 5));
	}
	
	public String getNotice() {
		try {
			// The notice starts after the pad bit and three 5-bit letters (16 bits), counted in
			// bytes.
			int base = (boff_afterFull+5*3+1)/8;
			return BoxPacketDecoder.extractUTF8String(
					new ShiftedSequence(buffer, base));
		} catch (IOException e) {
			// A read failure yields a placeholder string instead of an exception.
			e.printStackTrace();
			return "*decode failure*"; // XXX message need localization here
		}
	}

	public final static long
	BOX_TYPE = 0x63707274L;		// 'cprt'
	
}
