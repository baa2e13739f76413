/*
 * Generic leaf node for an SDB descriptor decoder. parseDescriptor is the factory SDBConfiguration
 * uses: frequency plan and channel list decoders get their own subclasses, and every other decoder
 * gets this class. baseReport gives the tag, the length and a hex dump of the data. It feeds both
 * this node's readout and the descriptor pane of the parent configuration.
 */
package com.evtario.jmftoy.pi.sdv;

import com.evtario.jmftoy.decoders.sdv.FrequencyPlanDescriptor;
import com.evtario.jmftoy.decoders.sdv.SDBChannelListDescriptor;
import com.evtario.jmftoy.decoders.sdv.UnknownDescriptorDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class UnknownDescriptor<T extends UnknownDescriptorDecoder> extends LeafPacketInterpreter {

	public static final String DESCRIPTION = "unknown descriptor";

	T dec;

	public UnknownDescriptor(TreeNode parent, T dec) {
		super(parent);
		this.dec = dec;
	}

	public long getLength() {
		return dec.getLength();
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append("unknown descriptor\n===\n");
		msg.append(baseReport());
		return scrolledTextWithHex(msg, dec.buffer);
	}

	@Override
	public String treeLabel() {
		return "unknown descriptor";
	}

	/**
	 * Shared with SDBConfiguration.getReadout, which indents this text inside braces.
	 */
	public CharSequence baseReport() {
			return report(dec, "data tag")
					+ report(dec, "data length")
					+ "data : " + HexDump.hexDump(dec.getData()) + "\n"
					;
	}

	/**
	 * factory: picks the node class matching the decoder type
	 */
	public static UnknownDescriptor<?> parseDescriptor(SDBConfiguration parent, UnknownDescriptorDecoder x) {
		// Specific decoder types are tested before the generic fallback at the end, which accepts
		// any decoder.
		if (x instanceof FrequencyPlanDescriptor)
			return new FrequencyPlan(parent, (FrequencyPlanDescriptor)x);
		if (x instanceof SDBChannelListDescriptor)
			return new SDBChannelList(parent, (SDBChannelListDescriptor)x);
		return new UnknownDescriptor<UnknownDescriptorDecoder>(parent, x);
	}
}
