package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.TCPConversationPane;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.LazyPIDTree;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.opencas.DVB_A045Stream;
import com.evtario.jmftoy.seeker.LazyByteSequence;

import java.awt.Component;
import java.awt.Container;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** represents the entire conversation between a pair of TCP endpoints
 */
public class TCPConversationStream
extends AbstractTCPConversationPane
{
    /** this class's human-readable name */
    public static final String DESCRIPTION = "TCP conversation";

    /** constructor
	<p>
	There are multiple possible child PacketInterpreter classes, which
	should be visible underneath this Packet, in this order:
	<ol>
	  <li>{@link DVB_A045Stream} for Alice
	  <li>{@link DVB_A045Stream} for Bob
	  <li>The instance of {@link PcapPacketWrapper} that started this edge
	</ol>
	it is possible that one or both sides may be missing entirely.
	@param p the key which controls which packets are part of this
	tree
	@param parent the node that the tree node we're building will
	be attached to eventually
	@param model the model that our Swing tree will be attached
	to
	@param rawPackets the input stream that should be used to
	find packets
     */
    public TCPConversationStream(PacketStream.TCPEdgeParams p,
				 TreeNode parent,
				 List<PacketInterpreter.Numbered> rawPackets,
				 DefaultTreeModel model)
    {
	// conversationPane is set by a field initializer, so it is still null while the superclass
	// constructor runs; payloadForAlice and payloadForBob wait for it.
	super(parent, p, model, rawPackets);
	conversationPane.setMouseoverProperties(PcapPacketWrapper.KEY_TIME);
	// The wrapper goes in first and each side is inserted at the front, so the final order is
	// Alice, Bob, wrapper; Bob must be inserted before Alice to keep that order.
	children = new ArrayList<>();
	children.add(wrapper);
	// Each side gets its own iterator over rawPackets and scans the whole list on its own. A side
	// with no byte at offset 0 carried no payload and gets no child.
	PayloadsForTCPEdgeB payloadsB
	    = new PayloadsForTCPEdgeB(p, rawPackets.iterator());
	if (payloadsB.hasByteAt(0L)) {
	    bob = new DVB_A045Stream(this, payloadsB, model);
	    children.add(0, bob);
	}
	PayloadsForTCPEdgeA payloadsA
	    = new PayloadsForTCPEdgeA(p, rawPackets.iterator());
	if (payloadsA.hasByteAt(0L)) {
	    alice = new DVB_A045Stream(this, payloadsA, model);
	    children.add(0, alice);
	}
	// Wakes threads blocked in waitForConstruction now that the fields are set.
	synchronized(this) { notifyAll(); }
    }

    protected TCPConversationPane conversationPane = new TCPConversationPane();
    protected Container readout = null;
    public Component getReadout()
    {
	// Built once and cached, so the times and scanning state shown are those at the first call.
	if (null == readout) {
	    StringBuffer msg = readoutMessage();
	    readout = topAndBottom(scrolledText(msg),
				   new JScrollPane(conversationPane));
	}
	return readout;
    }

    public StringBuffer readoutMessage()
    {
	StringBuffer msg = new StringBuffer();
	msg.append("TCP conversation\n===\n");
	msg.append(params + "\n");
	// latestPacket is read whenever firstPacket is set, so the two must be assigned together.
	msg.append("packet times "
		   + (null == firstPacket
		      ? "???"		
		      : firstPacket.getTimeString()
		      + (scanning ? " ... (scanning)" : " .. ")
		      + latestPacket.getTimeString()));
	if (null != crashed) {
	    msg.append(ExceptionPanel.stringStackTrace(crashed));
	}
	return msg;
    }

    public String treeLabel()      { return "TCP " + params; }

    protected DVB_A045Stream bob;

    protected ArrayList<LazyPIDTree.PacketBlock<PacketInterpreter.Numbered>> childrenB;
    protected void payloadForBob(TCPPacket tp)
    {
	// May be called before this object's field initializers have run.
	waitForConstruction();
	ByteSequence payload = tp.dec.getPayload();
	    if (null != payload) { // a valid packet with no payload is sometimes exchanged..
	    conversationPane.addBob(payload);
	}
    }

    protected DVB_A045Stream alice;
    protected ArrayList<LazyPIDTree.PacketBlock<PacketInterpreter.Numbered>> childrenA;
    protected void payloadForAlice(TCPPacket tp)
    {
	waitForConstruction();
	ByteSequence payload = tp.dec.getPayload();
	if (null != payload) { // a valid packet with no payload is sometimes exchanged..
	    conversationPane.addAlice(payload);
	}
    }

    /** wait for our constructor to finish
     */
    protected synchronized void waitForConstruction()
    {
	// The one-second timeout re-checks the field even if the notifyAll came before this wait; an
	// interrupt is only printed and the wait goes on.
	while(null == conversationPane) {
	    try {
		wait(1 * 1000);
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * A lazily filled byte sequence holding the TCP payloads that one direction of the edge sent,
     * in packet order. It consumes its iterator, so it cannot be rewound.
     */
    public static abstract class PayloadsForTCPEdge
	extends LazyByteSequence
    {
	Iterator<? extends PacketInterpreter> base;
	PacketStream.TCPEdgeParams key;

	public PayloadsForTCPEdge(PacketStream.TCPEdgeParams key,
				  Iterator<? extends PacketInterpreter> base)
	{
	    this.key = key;
	    this.base = base;
	}

	/** get the next buffer, or throw an exception
	    @throws EOFException when we're out of packets
	*/
	protected ByteSequence anotherBuffer()
	    throws IOException
	{
	    // Packets that yield no bytes for this direction are passed over and cannot be revisited
	    // through this iterator.
	    while(base.hasNext()) {
		PacketInterpreter pi = base.next();
		ByteSequence nextBuffer = extract(key, pi);
		if (null != nextBuffer) {
		    return nextBuffer;
		}
	    }
	    // EOF marks the end of the sequence, not a failure.
	    throw new EOFException("out of packets");
	}

	/**
	 * Peels capture and Ethernet layers recursively down to the IP layer; null means this packet
	 * adds nothing.
	 */
	public ByteSequence extract(PacketStream.TCPEdgeParams key,
				    PacketInterpreter pi)
	{
	    if (pi instanceof PcapPacketWrapper) {
		PcapPacketWrapper pkt = (PcapPacketWrapper) pi;
		return extract(key, pkt.payloadPacket);
	    } else if (pi instanceof Pcap2PacketWrapper) {
		Pcap2PacketWrapper pkt = (Pcap2PacketWrapper) pi;
		return extract(key, pkt.payloadPacket);
	    } else if (pi instanceof EthernetPacket) {
		EthernetPacket pkt = (EthernetPacket) pi;
		return extract(key, pkt.payloadPacket);
	    } else if (pi instanceof IPPacket) {
		IPPacket pkt = (IPPacket) pi;
		return extractFromIP(key, pkt);
	    } else if (pi instanceof ExceptionNode) {
		return null;
	    } else if (pi instanceof HexDump) {
		return null;
	    }
	    // Unknown types are logged and skipped rather than thrown, so one odd packet does not end
	    // the stream.
	    new IllegalStateException("unhandled packet type "
				      + pi.getClass().getName()
				      ).printStackTrace();
	    return null;
	}

	public abstract ByteSequence extractFromIP(PacketStream.TCPEdgeParams key,
						   IPPacket pkt);
    }

    /** Alice has "half-duplex" control over this payload stream
     */
    public static class PayloadsForTCPEdgeA
	extends PayloadsForTCPEdge
    {
	public PayloadsForTCPEdgeA(PacketStream.TCPEdgeParams key,
				   Iterator<? extends PacketInterpreter> base)
	{
	    super(key, base);
	}
	public ByteSequence extractFromIP(PacketStream.TCPEdgeParams key,
				     IPPacket pkt)
	{
	    // Only packets in Alice's direction that carry TCP count; a TCP packet without payload
	    // returns null and anotherBuffer skips it.
	    if (key.matchAlice(pkt)) {
		if (pkt.payloadPacket instanceof TCPPacket) {
		    return ((TCPPacket) pkt.payloadPacket).dec.getPayload();
		}
	    }
	    return null;
	}
    }

    /** Bob has "half-duplex" control over this payload stream
     */
    public static class PayloadsForTCPEdgeB
	extends PayloadsForTCPEdge
    {
	public PayloadsForTCPEdgeB(PacketStream.TCPEdgeParams key,
				   Iterator<? extends PacketInterpreter> base)
	{
	    super(key, base);
	}
	public ByteSequence extractFromIP(PacketStream.TCPEdgeParams key,
				   IPPacket pkt)
	{
	    // Same as the Alice side, but filtered with matchBob.
	    if (key.matchBob(pkt)) {
		if (pkt.payloadPacket instanceof TCPPacket) {
		    return ((TCPPacket) pkt.payloadPacket).dec.getPayload();
		}
	    }
	    return null;
	}
    }
}
