/*
 * Presents a Clip AV byte stream as a tree node whose children are filled in by a
 * LazyMultiTreeBuilder. The builder is fed an iterable that walks the buffer with
 * TransportPacketPlusIterator. It also gets a key callback that groups items by PID, with every
 * non-packet item under a single "garbage" key. Scanning starts in the constructor, so
 * `deactivate` is the way to stop it.
 */
package com.evtario.jmftoy.pi.clipav;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.pi.LazyMultiTreeBuilder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class ClipAVStream extends ParentPacketInterpreter implements
		MPEGFileNode {

	protected ByteSequence buffer;
	protected LazyMultiTreeBuilder<PacketInterpreter.Numbered, Comparable<?>> builder;

	public ClipAVStream(final TreeNode parent, final ByteSequence buffer,
			final DefaultTreeModel model) {
		super(parent);
		this.buffer = buffer;
		this.children = new ArrayList<TreeNode>();
		// Each call to iterator() makes a fresh iterator, so every pass rescans the buffer from
		// offset zero rather than sharing a cursor.
		Iterable<Numbered> pkts = new Iterable<PacketInterpreter.Numbered>() {
			public Iterator<Numbered> iterator() {
				return new TransportPacketPlusIterator(parent, buffer);
			}
		};
		LazyMultiTreeBuilder.KeyCallback<PacketInterpreter.Numbered, Comparable<?>> keyCallback = new LazyMultiTreeBuilder.KeyCallback<PacketInterpreter.Numbered, Comparable<?>>() {
			public Comparable<?> getKey(PacketInterpreter.Numbered pkt) {
				if (pkt instanceof TransportPacketPlus) {
					return ((TransportPacketPlus) pkt).getPID();
				}
				// Anything that is not a decoded packet shares this one key, such as the
				// ExceptionNode the iterator emits for undecodable bytes.
				return "garbage";
			}

			@Override
			public String labelFor(Comparable<?> key) {
				// PID keys arrive as autoboxed Integers from getPID, so PID 256 is labelled "PID
				// 256"; the string key keeps its own text.
				if (key instanceof Integer) {
					return "PID " + key;
				}
				return key.toString();
			}
		};
		this.builder = new LazyMultiTreeBuilder<PacketInterpreter.Numbered, Comparable<?>>(
				this, pkts, children, model, "Clip AV packet scanner",
				keyCallback);
		builder.start();
	}

	public void deactivate() {
		builder.deactivate();
	}

	@Override
	public Component getReadout() {
		return scrolledText("Clip AV stream.\n");
	}

	public long getLength() {
		return buffer.getLength();
	}

	@Override
	public String treeLabel() {
		return "Clip AV stream";
	}

	/**
	 * True only when the resync scan from offset 0 accepts offset 0 itself: byte 4 is 0x47 and
	 * byte 196, if present, is too. A buffer shorter than 192 bytes makes the scan return its
	 * length, so an empty one also counts as likely.
	 */
	public static boolean likely(ByteSequence buffer) {
		return (0 == TransportPacketPlusIterator.findNextPacketStart(buffer, 0L));
	}

}
