/*
 * Lists one PID's packets split at PUSI boundaries as the node's children. LazyPUSISplitList
 * builds the pieces, and a daemon LazyPacketTreeBuilder thread adds them to children and the
 * model.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.LazyPUSISplitList;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Splits the packets of the specified PID at PUSI boundaries, built lazily
 * by a background thread.
 */
public class PUSISplitStream extends ParentPacketInterpreter {
	LazyPUSISplitList<Numbered> rawPackets;
	DefaultTreeModel model;
	/**
	 * Set to true when the builder runs out of memory, leaving only the pieces built up to that
	 * point.
	 */
	boolean truncated = false;
	
	public PUSISplitStream(TreeNode parent, List<Numbered> packets, int pid, DefaultTreeModel model) {
		super(parent);
		children = new ArrayList<PacketInterpreter>();
		rawPackets = new LazyPUSISplitList<Numbered>(packets,pid,this);
		this.model = model;

		Thread t = new LazyPacketTreeBuilder(this,rawPackets,children,model,"PUSI scanner") {
			protected void outOfMemoryCallback() {
				PUSISplitStream.this.truncated = true;
			}
		};
		// A daemon thread does not keep the JVM running once the other threads end.
		t.setDaemon(true);
		t.start();
	}
	
	public Component getReadout() {
		return scrolledText("NYI");
	}
	
	public long getLength() {
		return 0;
	}
	
	public String treeLabel() {
		return "PUSI sequence";
	}

}
