/*
 * Shows a GXF map payload as a tree leaf. Its readout lists the two declared section lengths, then
 * each material-data tagged value and each track description as reported by GXFMapPacketDecoder,
 * and ends with a hex view of the payload bytes.
 */
package com.evtario.jmftoy.pi.gxf;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.gxf.GXFMapPacketDecoder;
import com.evtario.jmftoy.decoders.gxf.GXFMapPacketDecoder.TaggedValue;
import com.evtario.jmftoy.decoders.gxf.GXFMapPacketDecoder.TrackDescription;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class GXFMapPacket extends LeafPacketInterpreter {

	public static final String DESCRIPTION = "GXF map";

	GXFMapPacketDecoder dec;

	public GXFMapPacket(TreeNode parent, ByteSequence buffer){
		super(parent);
		dec = new GXFMapPacketDecoder(buffer);
	}

	public long getLength() {
		return dec.getLength();
	}
	
	@Override
	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n"
				+ report(dec, "material data length")
				+ report(dec, "track description length"));

		msg.append("\n=== MATERIAL DATA ===\n{\n");
		for (TaggedValue taggedValue : dec.getMaterialData()) {
			msg.append("    "+taggedValue.shortReport()+"\n");
		}
		msg.append("}\n");

		msg.append("\n=== TRACK DESCRIPTIONS===\n");
		for (TrackDescription trackDescription : dec.getTrackDescriptions()) {
			// Each track description report can span several lines, so it is indented by four
			// spaces and wrapped in its own braces to keep separate descriptions apart.
			msg.append("{\n"+Util.indent("    ", trackDescription.shortReport())+"}\n");
		}
		
		return scrolledTextWithHex(msg, dec.buffer);
	}

	@Override
	public String treeLabel() {
		return DESCRIPTION;
	}
	
}
