/*
 * Shows an ISO 639 language descriptor. A decoder is built at construction, and the readout
 * repeats one block per language entry. Each block has the language code in hex and as a string,
 * plus the audio type number with its interpretation. Labels and formats come from the message
 * bundle. A read error ends the list with a formatted error line, and the hex view is still shown.
 */
package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.ISO639LanguageDescriptorDecoder;
import com.evtario.jmftoy.pi.HexDump;

import java.awt.Component;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.tree.TreeNode;

public class ISO639LanguageDescriptor extends ProgramDescriptor {
	ISO639LanguageDescriptorDecoder decoder;

	public static final String DESCRIPTION = Messages
			.getString("ISO639LanguageDescriptor.0");

	public ISO639LanguageDescriptor(final TreeNode parent, ByteSequence buffer)
			throws DecodeException {
		super(parent);
		this.decoder = new ISO639LanguageDescriptorDecoder(buffer);
	}

	public ByteSequence getBuffer() {
		return this.decoder.buffer;
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer((DESCRIPTION + "\n" + "==" + "\n")); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// getCodeCount is re-read on every pass, and each index is passed to three decoder
			// lookups.
			for (int i = 0; i < this.decoder.getCodeCount(); i++) {
				// Read once so the number and its interpretation in the format below match.
				int at = this.decoder.getAudioType(i);
				msg.append(Messages.getString("ISO639LanguageDescriptor.4") //$NON-NLS-1$
						+ "\n"
						+ MessageFormat.format(Messages
								.getString("ISO639LanguageDescriptor.6"), //$NON-NLS-1$
								HexDump.hexDump(this.decoder
										.getISO639LanguageCode(i)), this.decoder
										.getISO639LanguageString(i)) + "\n"
						+ MessageFormat.format(Messages
								.getString("ISO639LanguageDescriptor.9"), //$NON-NLS-1$
								at, ISO639LanguageDescriptorDecoder.interpretAudioType(at))
						+ "\n"//$NON-NLS-1$
						+ Messages
								.getString("ISO639LanguageDescriptor.12") //$NON-NLS-1$
						+ "\n");
			}
		} catch (IOException e) {
			// Entries appended before the failure remain; the error message follows them instead
			// of replacing the readout.
			msg
					.append(MessageFormat
							.format(
									Messages
											.getString("ISO639LanguageDescriptor.14"), //$NON-NLS-1$
									e.getLocalizedMessage()));
		}
		return scrolledTextWithHex(msg, this.decoder.buffer);
	}

	public String treeLabel() {
		return "ISO 639 language descriptor";
	}

}
