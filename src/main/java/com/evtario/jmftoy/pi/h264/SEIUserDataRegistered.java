/*
 * Handles user data registered SEI messages, payload type 4, by inspecting the country code and
 * provider code to choose a class. parse returns SEIDirecTVCaptions for provider 0x002f, ATSC1Data
 * for provider 0x0031 when the next 32 bits match, and otherwise a generic node that reports only
 * the country code.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.SEIMessageDecoder;
import com.evtario.jmftoy.decoders.h264.SEIUserDataRegisteredDecoder;
import com.evtario.jmftoy.decoders.h264.VariableBitDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

/**
 * AVC ITU-T SEI Type 04 : User Data Registered
 */
public class SEIUserDataRegistered<T extends SEIUserDataRegisteredDecoder>
		extends SEIMessage<T> {

	public SEIUserDataRegistered(PacketInterpreter parent, T dec) {
		super(parent, dec);
	}

	// I will not cross-check type = 4 and Closed Captions
	public boolean hasClosedCaption() {
		// Returns true for every instance, including the generic fallback built at the end of
		// parse.
		return true;
	}

	public static SEIUserDataRegistered parse(PacketInterpreter parent,
			ByteSequence b) throws DecodeException {

		// This bit reader only peeks at the header; the chosen class decodes the message again
		// from the same buffer b.
		VariableBitDecoder vbd = new VariableBitDecoder(new CommonDecoder(b));

		// skip payload type and payload size
		SEIMessageDecoder.ffDecode(vbd);
		// Two ffDecode calls step over the payload type and the payload size.
		SEIMessageDecoder.ffDecode(vbd);

		int countryCode = SEIUserDataRegisteredDecoder.countryCode(vbd);

		switch (countryCode) {
		case 0xb5:

			// Provider codes are checked only under country code 0xb5; every other country falls
			// through to the generic class.
			int provider = vbd.integer(16);
			switch (provider) {
			case 0x002f:

				return new SEIDirecTVCaptions(parent, b);

			case 0x0031:

				// The 32 bits after provider 0x0031 must equal 0x47413934; if they differ, control
				// leaves both switches and reaches the generic fallback.
				long GA94 = vbd.long_(32);
				if (0x47413934 == GA94) {
					return new ATSC1Data(parent, b);
				}

			}
		}

		return new SEIUserDataRegistered<SEIUserDataRegisteredDecoder>(parent,
				new SEIUserDataRegisteredDecoder(b));
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(treeLabel() + "\n===\n" + coreReport());

		msg.append(report(dec, "country code"));

		// Hex pane shows the whole message buffer without partitions.
		return scrolledTextWithHex(msg, getBuffer());
	}

	public String treeLabel() {
		return "user data registered ITU-T.35";
	}

}
