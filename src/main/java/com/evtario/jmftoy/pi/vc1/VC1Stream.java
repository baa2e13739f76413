/*
 * Root tree node for a VC-1 stream. The constructor starts a background thread at minimum priority
 * that walks the lazy packet list. For each packet, findOrMakeParent uses vc1TreeRules and the
 * previous packet to pick or create a parent node, then adds the packet there through the tree
 * model. Setting deactivate stops the walk before the next packet.
 */
package com.evtario.jmftoy.pi.vc1;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.pi.CommonPacketInterpreter;
import com.evtario.jmftoy.pi.FrobbableParentPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * exists for tree construction
 */
public class VC1Stream extends ParentPacketInterpreter implements Runnable, FrobbableParentPacketInterpreter {

	LazyVC1PacketList packets;
	boolean truncated = false;
	DefaultTreeModel model;
	protected final Thread thread;
	protected final ByteSequence buffer;

	/**
	 * set on dispose
	 */
	protected boolean deactivate = false;

	/**
	 * Shared by all instances and passed to findOrMakeParent to decide where each packet type is
	 * placed.
	 */
	protected static final Map<Class, CommonPacketInterpreter.ParentRules> vc1TreeRules
			= new TreeMap<Class, CommonPacketInterpreter.ParentRules>();

	public VC1Stream(TreeNode parent, ByteSequence buffer, DefaultTreeModel model) {
		super(parent);
		this.buffer = buffer;
		packets = new LazyVC1PacketList(this, this.buffer);
		children = new ArrayList<>();
		this.model = model;
		thread = new Thread(this, "scanning as NAL");
		thread.setPriority(Thread.MIN_PRIORITY);
		// The thread starts last, so run sees buffer, packets, children and model already
		// assigned.
		thread.start();
	}

	public void run() {
		PacketInterpreter cursor = null;

		try {
			final byte[] kludge = new byte[4*1024*1024];
			for (PacketInterpreter pkt: packets) {
				// Checked once per packet, so the walk stops between packets, never in the middle
				// of one.
				if (deactivate)
					return;
				FrobbableParentPacketInterpreter container = findOrMakeParent(pkt.getClass(),
						this, cursor, vc1TreeRules, model);
				container.addChild(pkt, model);
				// The previous packet is passed to findOrMakeParent on the next pass as context
				// for placing the following packet.
				cursor = pkt;
			}
		} catch (OutOfMemoryError e) {
			truncated = true;
			System.gc();
			e.printStackTrace();
			System.err.println("trying to carry on");
		}
	}

	public long getLength() {
		return 0;
	}

	public Component getReadout() {
		return scrolledText("VC1 stream");
	}

	/**
	 * Runs on the scanning thread through findOrMakeParent, and hands off to addChild_ with the
	 * same model.
	 */
	public void addChild(PacketInterpreter child, DefaultTreeModel model) {
		addChild_(child, model);
	}

	@Override
	public String treeLabel() {
		return "VC1 stream";
	}

}
