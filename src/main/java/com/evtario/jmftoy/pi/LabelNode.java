package com.evtario.jmftoy.pi;

import java.awt.Component;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A node with a label, also known as a wrapper node.  Makes easy
 * wrappers for those times when you need to wrap something but just want to
 * give it a title.
 */
public class LabelNode<T extends PacketInterpreter>
			extends ParentPacketInterpreter<T>
			implements FrobbableParentPacketInterpreter<T>
{
	/** The label; there is no setLabel. */
	public String label;
	/** Construct with an initial child. */
    public LabelNode(String label, TreeNode parent, T pkt){
		super(parent);
		this.label = label;
		pkt.setParent(this);
		// Arrays.asList gives a fixed-size list; wipeChildren replaces it with a growable one.
		children = Arrays.asList(pkt);
    }
	/** Construct with a list of children; sets their parent to this node. */
    public LabelNode(String label, TreeNode parent, List<T> pkts) {
		super(parent);
		this.label = label;
		for (T pkt: pkts)
			pkt.setParent(this);
		// The caller's list is kept, not copied, so later additions to it appear as this node's
		// children. LazyMultiTreeBuilder relies on this.
		this.children = pkts;
    }

	public Component getReadout() {
		return scrolledText(label);
	}
	
	public String treeLabel() {
		return label;
	}
	
	public long getLength() {
		// Length is the first child's length. This fails when there are no children, for example
		// after wipeChildren.
		return children.get(0).getLength();
	}
	
	/** Adds a child, notifying the given tree model. */
	public void addChild(T child, DefaultTreeModel model) {
		addChild_(child, model);
	}

	/** Kills the kids -- make me look like there never was anything here. */
	public void wipeChildren() {
		this.children = new LinkedList<T>();
	}
}
