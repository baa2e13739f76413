/*
 * Builds a packet tree incrementally. Each packet first updates the summarizer, then goes under a
 * parent found or made by the tree rules relative to the previous packet. When the rules return
 * only the holding node, the packet begins a new top-level unit. The previous unit is handed to
 * the GOP cutter and the holding node is emptied. finish passes the last pending unit to the
 * cutter at end of input.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.pi.CommonPacketInterpreter;
import com.evtario.jmftoy.pi.FrobbableParentPacketInterpreter;
import com.evtario.jmftoy.pi.LabelNode;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.util.LinkedList;

import javax.swing.tree.DefaultTreeModel;

public class H264TreeBuilder {
	protected LabelNode holding = new LabelNode("temporary storage",
	                                            null,
	                                            new LinkedList());
	protected PacketInterpreter cursor = null;
	/**
	 * The top-level packet still being filled. It goes to the cutter only when the next top-level
	 * packet arrives, after later packets could be placed beneath it.
	 */
	protected PacketInterpreter c2 = null;
	protected DefaultTreeModel model;
	protected NALStream.GOPCutter cutter;
	protected NALStream.H264Summarizer summarizer;

	public H264TreeBuilder(FrobbableParentPacketInterpreter parent,
	                       DefaultTreeModel model,
	                       NALStream.H264Summarizer summarizer) {
		this.model = model;
		cutter = new NALStream.GOPCutter(parent, model);
		this.summarizer = summarizer;
	}

	public void addPacket(PacketInterpreter pkt) {
		summarizer.update(pkt);
		FrobbableParentPacketInterpreter container =
		  CommonPacketInterpreter.findOrMakeParent(pkt.getClass(),
		                                           holding,
		                                           cursor,
		                                           NALStream.mpeg4TreeRules,
		                                           model);
		if (container == holding) {
			if (c2 != null) {
				cutter.add(c2);
			}
			c2 = pkt;
			holding.wipeChildren();
		} else {
			container.addChild(pkt, model);
		}
		cursor = pkt;
	}

	public void finish() {
		// end of file means current GOP is done
		if (c2 != null) {
			cutter.add(c2);
			c2 = null;
		}
	}
}
