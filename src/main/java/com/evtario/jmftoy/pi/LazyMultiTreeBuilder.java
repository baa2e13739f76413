package com.evtario.jmftoy.pi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.tree.DefaultTreeModel;

/**
 * Yet another protocol tree builder.  Builds an "all packets" node plus
 * one subset node per key.
 */
public class LazyMultiTreeBuilder<T extends PacketInterpreter.Numbered, K extends
	 Comparable> implements PacketTreeBuilder<T> {
	protected LazyPacketTreeBuilder<T> builder;
	protected Map<K, PacketTreeBuilder<T>> perKey = new TreeMap<K,PacketTreeBuilder<T>>();
	private final ParentPacketInterpreter parent;
	protected final DefaultTreeModel model;
	protected KeyCallback<PacketInterpreter.Numbered, K> keyCallback;
	
	/**
	 * @param packets We end up handing this off for the "all packets" node
	 * that we're also wrapping.
	 */
	@SuppressWarnings("unchecked")
	public LazyMultiTreeBuilder(ParentPacketInterpreter parent,
	                        Iterable<T> packets,
	                        final List children,
							DefaultTreeModel model,
	                        String threadName,
	                        KeyCallback<PacketInterpreter.Numbered, K> keyCallback) {
		this.parent = parent;
		this.model = model;
		this.keyCallback = keyCallback;
		// The list ac is shared by apNode and the inner builder, so packets the builder collects
		// appear under "all packets".
		final List ac= new ArrayList();
		apNode = new LabelNode("all packets", parent, ac);
		children.add(apNode);
		builder =new LazyPacketTreeBuilder<T>(apNode, packets, ac, model, threadName) {
			@Override
			protected void perPacketCallback(PacketInterpreter.Numbered pkt) {
				// Every packet goes to the all-packets tree first, then to its key's subset.
				super.perPacketCallback(pkt);
				LazyMultiTreeBuilder.this.perPacketCallback(pkt);
			}
			@Override
			protected void outOfMemoryCallback() {
				super.outOfMemoryCallback();
				LazyMultiTreeBuilder.this.outOfMemoryCallback();
			}
			@Override
			public void closeBlocks() {
				// Subset builders are wrapped up only after the main builder has closed its
				// blocks.
				super.closeBlocks();
				for (PacketTreeBuilder<T> subPTB: LazyMultiTreeBuilder.this.perKey.values())
					subPTB.wrapUpPacketProcessing();
			}
		};
	}
	
	public void outOfMemoryCallback() {}
	
	/** Hands a clone of each PacketCloneable packet to the builder for
	 * its key, creating that builder and its subset node as needed.
	 */
	@SuppressWarnings("unchecked")
	public void perPacketCallback(PacketInterpreter.Numbered pkt) {
		// Packets that can't be cloned, or that map to a null key, appear only under "all
		// packets".
		if (! (pkt instanceof PacketInterpreter.PacketCloneable))
			return;
		final K key = (K)keyCallback.getKey(pkt);
		if (null == key)
			return;
		// A separate clone goes into the subset so one node is never shared between two parents.
		final T clone = (T)((PacketInterpreter.PacketCloneable) pkt).adoptedClone(null);
		PacketTreeBuilder<T> x = perKey.get(key);
		if (null == x) {
			ArrayList cChildren = new ArrayList();
			ParentPacketInterpreter ap = fabricateSubsetNode(key,
					keyCallback.labelFor(key), cChildren);
			x = fabricateTreeBuilder(key, ap, cChildren);
			perKey.put(key, x);
			// The tree is rebuilt only when a new key appears. Because perKey is a TreeMap,
			// subsets stay in key order after "all packets".
			redoTree();
		}
		x.handleOnePacket(clone);
	}
	
	public PacketTreeBuilder<T> fabricateTreeBuilder(K key, ParentPacketInterpreter<?> wrapper,
			ArrayList<?> children)
	{
		// The subset builder has no packet source of its own and is fed only through
		// handleOnePacket.
		return new LazyPacketTreeBuilder<T>(wrapper, null, children, model, "");
	}
	
	/** Returns the node that wraps the stuff that this builder is building. */
	public PacketInterpreter getWrapperNode() {
		// This returns the outer parent, not apNode.
		return this.parent;
	}
	
	public void handleOnePacket(T nextpack) {
		builder.handleOnePacket(nextpack);
	}
	
	public void wrapUpPacketProcessing() {
		builder.wrapUpPacketProcessing();
	}
	
	/** This is currently designed so that as long as you handle the tree
	 * the same way every time, people can override this method with some
	 * convenient anonymous constructor and DTRT. */
	public ParentPacketInterpreter<?> fabricateSubsetNode(final K key, final String defaultLabel,
			final ArrayList<?> cChildren)
	{
		// The subset node hangs off the outer parent, as apNode does.
		return new LabelNode(defaultLabel, parent, cChildren);
	}
	
	/**
	 * The "all packets" node.
	 */
	protected LabelNode apNode;
	
	protected void redoTree() {
		/* First, put apNode where it belongs. */
		final List old = parent.children;
		
		final List future = new ArrayList();
		future.add(this.apNode);
		for (PacketTreeBuilder<T> lptb: this.perKey.values())
			future.add(lptb.getWrapperNode());
		parent.setChildren(future);
		
		LazyPacketTree.issueNodeChanges(parent, model, old, future);
	}
	
	public void start() {
		builder.start();
	}
	
	public void deactivate() {
		builder.deactivate();
	}
	
	/**
	 * Maps a packet to its "key" --- e.g. group number.  Lets
	 * us group similar packets accordingly.
	 */
	public interface KeyCallback<P,K> {
		K getKey(P packet);
		String labelFor(K key);
	}
}
