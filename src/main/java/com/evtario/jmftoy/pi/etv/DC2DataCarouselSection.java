/*
 * Interprets a dc2_data_carousel_section as a tree node whose only child is the DSM-CC section
 * decoded from its payload. The constructor decodes the fields, builds that child and fixes the
 * child list. The readout and tree label then read from the decoder and the child. ETVDDBIterator
 * reaches through the public dsmccSection field to find download data blocks.
 */
package com.evtario.jmftoy.pi.etv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.etv.DC2DataCarouselSectionDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.UnknownPSI;
import com.evtario.jmftoy.pi.dsmcc.DSMCCSection;

import java.awt.Component;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

public class DC2DataCarouselSection extends ParentPacketInterpreter
{
	private DC2DataCarouselSectionDecoder dec;
	public static final String DESCRIPTION =
		"dc2_data_carousel_section";
	public DSMCCSection dsmccSection;

	public DC2DataCarouselSection(TreeNode parent, ByteSequence buffer)
		throws DecodeException
	{
		super(parent);
		// The decoder has to exist before the child, because the child's bytes come from the
		// decoder's DSM-CC buffer; a DecodeException from either one aborts construction.
		dec = new DC2DataCarouselSectionDecoder(buffer);
		// FIXME assumes DSMCC
		dsmccSection = new DSMCCSection(this, dec.getDSMCCBuffer(), -1);
		this.children = Arrays.asList(new PacketInterpreter[] {dsmccSection});
	}

	public long getLength() {
		return dec.buffer.getLength();
	}
	
	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n")
			.append(report(dec, "table id"))
			.append(report(dec, "section syntax indicator"))
			.append(report(dec, "section length"))
			.append(report(dec, "filter info"));
		UnknownPSI.reportCRC(msg, dec.getCRC(), dec.buffer);
		msg.append('\n');
		try {
			// A null index means the buffer has no known transport packet, so nothing is appended;
			// if the lookup fails, its message is shown instead of the number.
			Long index = MPEGTransportPacket.lookupPacketNumber(dec.buffer);
			if (index != null) {
				msg.append("transport packet #" + index);
			}
		} catch (IOException e) {
			msg.append(e.getLocalizedMessage());
		}
		return scrolledTextWithHex(msg, dec.buffer);
	}
	
	public String treeLabel() {
		return DESCRIPTION + "." + dsmccSection.getTableType();
	}

}
