/*
 * Base for tree nodes that never have children: it answers every JTree child query with "none" and
 * draws the renderer's leaf icon. Subclasses supply only their own content through
 * CommonPacketInterpreter.
 */
package com.evtario.jmftoy.pi;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 * A PacketInterpreter node without sub-elements: the TreeNode child methods
 * all answer "no children", and the tree shows it with the leaf icon.
 */
public abstract class LeafPacketInterpreter extends CommonPacketInterpreter {

	/**
	 * @param parent this node's tree parent, if any
	 */
	public LeafPacketInterpreter(TreeNode parent) {
		super(parent);
	}

	public TreeNode getChildAt(int childIndex) {
		// There is no valid index, the same failure ParentPacketInterpreter gives past its end.
		throw new IndexOutOfBoundsException("leaf node has no child " + childIndex);
	}

	public int getChildCount() {
		return 0;
	}

	public int getIndex(TreeNode node) {
		// -1 is the TreeNode answer for a node that is not a child, and no node can be one here.
		return -1;
	}

	public boolean getAllowsChildren() {
		// Together with isLeaf returning true, this makes a tree model treat the node as a leaf
		// whichever of the two rules it asks.
		return false;
	}

	public boolean isLeaf() {
		return true;
	}

	public Enumeration<? extends TreeNode> children() {
		// An empty enumeration rather than null, so callers can iterate without a check.
		return Collections.emptyEnumeration();
	}

	/**
	 * Return an icon for this node in a minimal files-and-folders tree.
	 */
	public Icon treeIcon(DefaultTreeCellRenderer cellRenderer) {
		return cellRenderer.getDefaultLeafIcon();
	}
}
