/*
 * Shows a user data registered SEI message that parse in SEIUserDataRegistered matched to provider
 * code 0x002f. Field values come from SEIDirecTVCaptionsDecoder, and each caption entry is listed
 * with its valid flag, type and two data values.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.SEIDirecTVCaptionsDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class SEIDirecTVCaptions extends
		SEIUserDataRegistered<SEIDirecTVCaptionsDecoder> {

	public SEIDirecTVCaptions(PacketInterpreter parent, ByteSequence buffer)
			throws DecodeException {
		super(parent, new SEIDirecTVCaptionsDecoder(buffer));
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(treeLabel() + "\n===\n" + coreReport());

		msg.append(report(dec, "country code") + report(dec, "manufacturer code")
				+ " ( DirecTV closed captions : )\n"
				+ report(dec, "user data type code")
				+ report(dec, "user data code length")
				+ report(dec, "process CC data flag")
				+ report(dec, "additional data flag") + report(dec, "CC count"));

		// The closing brace of one entry and the opening brace of the next are written together,
		// so the braces print as {...}, {...}; with ccCount zero the output holds only the lone
		// closing brace below.
		for (int i = 0; i < dec.ccCount; i++) {
			if (i > 0)
				msg.append("}, ");
			msg.append("{\n");
			msg.append("  CC valid : " + dec.getCCValid(i) + "\n"
					+ "  CC type : " + dec.getCCType(i) + "\n"
					+ "  CC data 1 : " + dec.getCCData1(i) + "\n"
					+ "  CC data 2 : " + dec.getCCData2(i) + "\n");
		}
		msg.append("}\n");

		// The split view puts the text above a hex pane that marks the decoder's partitions.
		return scrolledTextWithBit(msg);
	}

	public String treeLabel() {
		return "DirecTV captions";
	}

}
