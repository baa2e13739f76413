/*
 * Parent node for an LATM stream. It wraps the buffer in a LazyLATMList and starts a
 * LazyPacketTreeBuilder thread that fills children in the background. Its length is reported as
 * zero, and its readout is only a heading.
 */
package com.evtario.jmftoy.pi.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.pi.LazyPacketTreeBuilder;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class LATMStream  extends ParentPacketInterpreter {
	public static final String DESCRIPTION="LATM stream";

	public LATMStream(TreeNode parent, ByteSequence buffer, DefaultTreeModel model) {
		super(parent);
		LazyLATMList packets=new LazyLATMList(this, buffer);
		children=new ArrayList<>();
		// The thread starts inside the constructor, so the constructor returns before any frames
		// are scanned.
		Thread t=new LazyPacketTreeBuilder<>(this, packets, children, model, "scan HE-AAC");
		t.start();
	}
		
	@Override
	public long getLength() {
		return 0;
	}

	@Override
	public Component getReadout() {
		StringBuffer msg=new StringBuffer();
		msg.append("LATM stream\n===\n");
		return scrolledText(msg);
	}

	@Override
	public String treeLabel() {
		return "LATM stream";
	}

}
