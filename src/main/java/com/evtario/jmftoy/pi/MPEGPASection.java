/*
 * Decodes one program association section into a tree leaf whose readout shows the common table
 * header, the transport stream ID, one line per program number/PID pair and the CRC check. A
 * static search, getFirstPat, walks a packet sequence to find and decode the first such section
 * carried on PID 0. Only transport packets with the payload unit start indicator set are tried,
 * because a section begins only in such a packet, after the pointer offset that skipOffset
 * removes.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.decoders.PATCommonDecoder;

import java.awt.Component;
import java.io.EOFException;
import java.io.IOException;

import javax.swing.tree.TreeNode;

@SuppressWarnings("serial")
public class MPEGPASection extends LeafPacketInterpreter {

	public PASectionDecoder decoder;
	public static final String DESCRIPTION = Messages.getString("MPEGPASection.0"); //$NON-NLS-1$

	public MPEGPASection(TreeNode parent, ByteSequence buffer) throws DecodeException, IOException {
		super(parent);
		this.decoder = new PASectionDecoder(buffer);
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION+"\n==\n"+""); //$NON-NLS-1$
		// The report text is built by the static shortReport so that other code can produce it
		// from a decoder alone, without building a tree node.
		msg.append(shortReport(decoder));
		return scrolledTextWithHex(msg.toString(), getBuffer());
	}

	public static String shortReport(PASectionDecoder decoder) {
		StringBuffer msg = new StringBuffer();
		msg.append(
				UnknownPSI.part1(decoder) + 
				report(decoder, "Transport stream ID") + //$NON-NLS-1$
				UnknownPSI.part2(decoder) + 
				Messages.getString("MPEGPASection.12") + "\n"); //$NON-NLS-1$
		// One line per entry in the section's program loop, in decoder order; an empty loop leaves
		// only the header and CRC lines.
		for (int i=0; i<decoder.getPIDCount(); i++) {
			PASectionDecoder.PATPID pid = decoder.getPID(i);
			msg.append(Messages.getString("MPEGPASection.15")); //$NON-NLS-1$
			msg.append("   "+report(pid, "Program number")+"   "+report(pid, "PID")); //$NON-NLS-2$ //$NON-NLS-1$
			msg.append(Messages.getString("MPEGPASection.19")); //$NON-NLS-1$
		}
		msg.append(Messages.getString("MPEGPASection.20")+"\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// reportCRC appends straight into msg, so the CRC result always comes after the program
		// list.
		UnknownPSI.reportCRC(msg, decoder);
		return msg.toString();
	}

	public String treeLabel() {
		return "P.A. section"; //$NON-NLS-1$
	}

	public long getLength() {
		return getBuffer().getLength();
	}

	protected ByteSequence getBuffer() {
		return decoder.buffer;
	}

	/**
	 * Patience caps how many packets of any kind are examined, e.g. patience 3 looks at packets 1
	 * to 3 and then gives up, while 0 or a negative value never counts down and scans the whole
	 * sequence.
	 */
	public static PASectionDecoder getFirstPat(
			Iterable<? extends PacketInterpreter> packets, int patience) throws EOFException {
		for (PacketInterpreter pi : packets) {
			if (pi instanceof MPEGTransportPacket) {
				MPEGTransportPacket pkt = (MPEGTransportPacket) pi;
				int pid = pkt.decoder.getPID();
				if (pid == 0  &&  pkt.decoder.getPayloadUnitStartIndicator()) {
					try {
						return new PASectionDecoder(
							PATCommonDecoder.skipOffset(pkt.decoder.getPayloadBuffer()));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (patience > 1) patience--;
			else if (patience==1) break;
		}
		// Reached both when the sequence runs out and when patience is used up.
		throw new EOFException("patience exhausted while searching for PAT"); //$NON-NLS-1$
	}
}
