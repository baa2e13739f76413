/*
 * Makes every interpreted packet a Swing TreeNode that also supplies its readout component,
 * length, label, icon and a way to set its parent. The nested interfaces add optional abilities:
 * cloning under a new parent, scanning itself for errors, a stream index and a nested text report.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.analysis.DiagnosticSink;

import java.awt.Component;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

public interface PacketInterpreter extends TreeNode {
	public Component getReadout();
	public long getLength();
	public void setParent(PacketInterpreter parent);
	public String treeLabel();
	public Icon treeIcon(DefaultTreeCellRenderer cellRenderer);
		
	/**
	 * A packet that can be cloned under a new parent.
	 */
	public static interface PacketCloneable<T extends PacketInterpreter> extends PacketInterpreter {
		public T adoptedClone(TreeNode parent);
	}
	
	public static interface SelfDiagnosing extends PacketInterpreter {
		/**
		 * Writes any problems found to the sink; I/O errors reach the caller.
		 */
		public void scanForErrors(DiagnosticSink sink) throws IOException;
	}
	
	/**
	 * A packet that knows its index in the stream.
	 */
	public static interface Numbered extends PacketInterpreter {
		public long getIndex();
	}

	public static interface NestableReport extends PacketInterpreter {
		public String nestedReport();	
	}
	
}
