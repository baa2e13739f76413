/*
 * Shows one TCP conversation as a tree node whose single child, "IP packets", fills in while a
 * daemon thread scans the captured packets. scanPackets uses extract to peel each capture wrapper
 * down to an IPPacket whose edge parameters equal params. It keeps only TCP payloads and routes
 * them to the subclass hooks payloadForAlice or payloadForBob. For each kept packet it notes the
 * first and latest PcapPacketWrapper, then adds a clone reparented to this pane under wrapper
 * through LazyPIDTree.addChildPacket. deactivate stops the scan between packets, and scanning and
 * crashed report how the thread ended.
 */
package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.LabelNode;
import com.evtario.jmftoy.pi.LazyPIDTree;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** common base for panes showing one TCP conversation; the captured packets
 * are scanned on a background thread and split by direction
 */
public abstract class AbstractTCPConversationPane extends ParentPacketInterpreter implements MPEGFileNode {
	/**
	 * Checked before each packet, so a stop request lets the packet in progress finish.
	 */
	protected boolean pleaseStop=false;
	protected PacketStream.TCPEdgeParams params;
	protected LabelNode<?> wrapper;
	protected DefaultTreeModel model;
	/**
	 * Cleared when the scan thread ends, whether it finished, was stopped, or threw.
	 */
	protected boolean scanning=true;
	/**
	 * Only failures outside the per-packet try land here, because errors on a single packet are
	 * caught and printed inside scanPackets.
	 */
	protected Exception crashed=null;
	/**
	 * Set only from PcapPacketWrapper inputs; a conversation built from other wrapper types leaves
	 * both null.
	 */
	protected PcapPacketWrapper firstPacket=null, latestPacket=null;

	public AbstractTCPConversationPane(
										final TreeNode parent,
										final PacketStream.TCPEdgeParams p,
										DefaultTreeModel model,
										final List<PacketInterpreter.Numbered> rawPackets
										)
	{
		super(parent);
		this.params=p;
		this.model=model;
		final ArrayList<LazyPIDTree.PacketBlock<PacketInterpreter.Numbered>> blocks = new ArrayList<LazyPIDTree.PacketBlock<PacketInterpreter.Numbered>>();
		this.wrapper=new LabelNode<>("IP packets", this, blocks);
		// The pane always has exactly this one child; conversation packets are added beneath
		// wrapper, not beside it.
		this.children=Arrays.asList(new LabelNode[] { wrapper });
		// The constructor returns straight away, and packets show up under wrapper as the thread
		// adds them through the tree model.
		Thread t = new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					scanPackets(rawPackets, blocks);
				} catch (Exception e) {
					crashed=e;
				}
				scanning=false;
			}
		}, "TCP tree builder for " + p);
		// Daemon so an unfinished scan does not keep the JVM running.
		t.setDaemon(true);
		t.start();
	}

	@Override
	public long getLength() {
		// The pane is a view across many packets rather than one byte range, so it reports zero
		// length.
		return 0;
	}

	@Override
	public void deactivate() {
		pleaseStop=true;
	}

	abstract public Component getReadout();

	protected void scanPackets(List<PacketInterpreter.Numbered> rawPackets, List<LazyPIDTree.PacketBlock<PacketInterpreter.Numbered>> blocks) {
		Iterator<PacketInterpreter.Numbered> iter=rawPackets.iterator();
		while (iter.hasNext() && !pleaseStop) {
			PacketInterpreter.Numbered pkt=iter.next();
			try {
				IPPacket ip = extract(params, pkt);
				// Null means the packet belongs to another conversation or is not an IP packet.
				if (null==ip) { continue; }
				if (!(ip.payloadPacket instanceof TCPPacket)) { continue; }
				TCPPacket tp=(TCPPacket)ip.payloadPacket;
				// Alice is tested first, so a packet that matches both sides is only ever given to
				// payloadForAlice; packets matching neither are skipped and not added to the tree.
				if (params.matchAlice(ip)) {
					payloadForAlice(tp);
				} else if (params.matchBob(ip)) {
					payloadForBob(tp);
				} else {
					continue;
				}
				if (pkt instanceof PcapPacketWrapper) {
					PcapPacketWrapper ppw = (PcapPacketWrapper)pkt;
					if (null==firstPacket) { firstPacket=ppw; }
					latestPacket=ppw;
				}

				// A fresh clone parented to this pane is added, so the original packet's place in
				// its own tree is left alone.
				PacketInterpreter.Numbered adopted = ip.adoptedClone(this);
				LazyPIDTree.addChildPacket(wrapper, blocks, model, adopted);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	abstract protected void payloadForBob(TCPPacket payload);

	abstract protected void payloadForAlice(TCPPacket payload);

	/**
	 * Recursively strips PcapPacketWrapper, Pcap2PacketWrapper and EthernetPacket layers until it
	 * reaches an IPPacket, which is returned only if its edge parameters equal key. ExceptionNode
	 * and HexDump give null quietly, and any other type prints a stack trace and also gives null.
	 */
	public static IPPacket extract(PacketStream.TCPEdgeParams key, PacketInterpreter pi) {
		if (pi instanceof PcapPacketWrapper) {
			PcapPacketWrapper pkt = (PcapPacketWrapper)pi;
			return extract(key, pkt.payloadPacket);
		}
		if (pi instanceof Pcap2PacketWrapper) {
			Pcap2PacketWrapper pkt = (Pcap2PacketWrapper)pi;
			return extract(key, pkt.payloadPacket);
		}
		if (pi instanceof EthernetPacket) {
			EthernetPacket pkt = (EthernetPacket)pi;
			return extract(key, pkt.payloadPacket);
		}
		if (pi instanceof IPPacket) {
			IPPacket pkt=(IPPacket)pi;
			PacketStream.EdgeParams edgeParams = PacketStream.edgeParamsFor(pkt);
			if (!edgeParams.equals(key)) {
				return null;
			}
			return pkt;
		}
		if (pi instanceof ExceptionNode) { return null; }
		if (pi instanceof HexDump) { return null; }
		new IllegalStateException("unhandled packet type " + pi.getClass().getName()).printStackTrace();
		return null;
	}
}
