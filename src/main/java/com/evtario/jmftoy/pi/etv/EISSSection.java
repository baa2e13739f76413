/*
 * Decodes an eiss_section and makes its program descriptors the node's children. The constructor
 * scans the decoder's descriptor buffer. If the first descriptor is not recognised, it discards
 * that scan and shows a bogus kludge node, followed by descriptors rescanned from the decoder's
 * other descriptor buffer. The readout lists the header fields and the CRC check.
 */
package com.evtario.jmftoy.pi.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.etv.EISSSectionDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.UnknownPSI;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;
import com.evtario.jmftoy.pi.descriptors.UnknownProgramDescriptor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

public class EISSSection extends ParentPacketInterpreter {
	
	public EISSSectionDecoder dec;
	public static final String DESCRIPTION = "eiss_section";
	
	public EISSSection(TreeNode parent, ByteSequence buffer)
		throws DecodeException {
		super(parent);
		this.dec = new EISSSectionDecoder(buffer);
		ByteSequence pib = dec.getDescriptorsBuffer();
		List<PacketInterpreter> descs = ProgramDescriptor.scanDescriptors(this, pib);
		// kludge: if the first descriptor is unrecognized, rescan from the kludge buffer
		if (
			(! descs.isEmpty())
			&& (descs.get(0) instanceof UnknownProgramDescriptor)
		) {
			children = new ArrayList<PacketInterpreter>();
			// The section bytes from offset 8 are shown under this label, ahead of the rescanned
			// descriptors.
			children.add(new BogusPacket(
				"kludge", this, new Subsequence(buffer, 8, 9), 0));
			children.addAll(ProgramDescriptor.scanDescriptors(
				this, dec.getKludgeDescriptorsBuffer()));
		}
		else {
			children = descs;
		}
	}
	
	@Override
	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n")
			.append(report(dec, "table id"))
			.append(report(dec, "section syntax indicator"))
			.append(report(dec, "section length"))
			.append(report(dec, "filter info"))
			.append(report(dec, "section number"))
			.append(report(dec, "last section number"));
		UnknownPSI.reportCRC(msg, dec.getCRC(), dec.buffer);
		return scrolledTextWithHex(msg, dec.buffer);
	}

	@Override
	public long getLength() {
		return dec.buffer.getLength();
	}

	@Override
	public String treeLabel() {
		return DESCRIPTION;
	}
}
