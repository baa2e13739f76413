/*
 * Groups captured IP packets into edges, each keyed by an EdgeParams built from addresses and
 * ports, and lets a choice of interpretation be attached to each edge and swapped later.
 * edgeParamsFor builds the key for a packet, and EdgeComparator orders keys inside the
 * interpretations map. pidChanged runs the chosen EdgeAction, stores or drops its result and then
 * calls the subclass's adjustTree. The actions build their interpreters from rawPackets through
 * PayloadsForEdge, which joins matching UDP or TCP payloads into one byte sequence, or through
 * BuffersForEdge, which keeps one buffer per packet.
 */
package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.PIDTable;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.LabelNode;
import com.evtario.jmftoy.pi.LazyPIDTree;
import com.evtario.jmftoy.pi.MPEGElementaryStream;
import com.evtario.jmftoy.pi.MPEGTransportStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.seeker.LazyByteSequence;

import java.awt.Component;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** 
  * A PacketStream represents a set of IP packets which have been collected into
  * a logical data stream.
  */
public abstract class PacketStream extends ParentPacketInterpreter implements MPEGFileNode,
    PIDTable.AdjustListener<PacketStream.EdgeParams, PacketStream.EdgeAction> {
    protected LabelNode<PacketInterpreter.Numbered> allNode;
    final protected DefaultTreeModel model;
    /**
     * Holds the interpreter chosen for each edge. Because the map uses EdgeComparator, two keys
     * that compare as 0 share one entry, so both directions of a TCP conversation, which
     * TCPEdgeParams normalizes to the same endpoints, map to a single interpreter.
     */
    protected TreeMap<EdgeParams, PacketInterpreter> interpretations = new TreeMap<  EdgeParams, PacketInterpreter  >(   new EdgeComparator()   );
    /**
     * Packets in the order supplied. Every action walks a fresh iterator over this list, so it
     * must be assigned before any action other than NoInterpretation runs.
     */
    protected List<PacketInterpreter.Numbered> rawPackets;

    /**
     * Instantiates a new packet stream.
     * 
     * @param parent the parent
     * @param model the model
     */
    public PacketStream(TreeNode parent, DefaultTreeModel model) {
        super(parent);
        // Kept for the actions below, which pass it on to the interpreters they build.
        this.model = model;
    }


    /**
     * Picks the key type from the IP payload: UDP and TCP packets give keys that carry ports, and
     * anything else gives a plain address pair. A TCP key is normalized, so a reply packet yields
     * the same key as the request it answers.
     */
    public static EdgeParams edgeParamsFor(IPPacket pkt) {
        if (pkt.payloadPacket instanceof UDPPacket) {
            UDPPacket up = (UDPPacket)pkt.payloadPacket;
            return new UDPEdgeParams(pkt.dec.getSource(), up.dec.getSourcePort(), pkt.dec
                    .getDestination(), up.dec.getDestinationPort());
        } else if (pkt.payloadPacket instanceof TCPPacket) {
            TCPPacket tp = (TCPPacket)pkt.payloadPacket;
            return new TCPEdgeParams(pkt.dec.getSource(), tp.dec.getSourcePort(), pkt.dec
                    .getDestination(), tp.dec.getDestinationPort());
        } else {
            return new IPEdgeParams(pkt.dec.getSource(), pkt.dec.getDestination());
        }
    }

    
    public static int compareAddresses(String a, String b) {
        return a.compareTo(b);
    }
    /**
     * Three-way comparison that returns -1, 0 or 1 by testing the values, which avoids the
     * overflow that a subtraction such as a - b can hit for ints far apart.
     */
    public static int compareInt(int a, int b) {
        return (a < b) ? -1 : ((a > b) ? 1 : 0);
    }

    /**
     * Called after every change to interpretations so the subclass can rebuild its tree to match.
     */
    protected abstract void adjustTree();
    /**
     * A null result, as from NoInterpretation, clears the edge's entry, and any other result
     * replaces the previous one. Because the method is synchronized, go runs inside the lock, and
     * concurrent changes to the map and the tree cannot interleave.
     */
    public synchronized void pidChanged(EdgeParams key, EdgeAction newAction) {
        PacketInterpreter pi = newAction.go(key);
        if (pi == null) {
            interpretations.remove(key);
        } else {
            interpretations.put(key, pi);
        }
        adjustTree();
    }

    /** 
     * List all the menu options for menuing a particular
     * packet
     */
    public EdgeAction[] menuOptions_(EdgeParams pid) {
        // TCP edges get the conversation view in place of the stream decoders, which keeps the
        // cast in TCPConversationInterpretation valid for keys chosen from this menu.
        if (pid instanceof TCPEdgeParams) {
            return new EdgeAction[] {
                    new NoInterpretation(), 
                    new HexDumpInterpretation(), 
                    new TCPConversationInterpretation()
            };
        } else {
            return new EdgeAction[] {
                    new NoInterpretation(), 
                    new HexDumpInterpretation(), 
                    new TransportStream(), 
                    new DSMCCSequence(), 
                    new LSCProxySequence() 
            }; 
        }
    }
    
    /**
     * Pairs a labelled tree node with the list of packet blocks under it. The same children list
     * is given to the LabelNode and to every addChildPacket call, so the node and that helper work
     * on one shared list.
     */
    static public class EdgeNode<T extends PacketInterpreter.Numbered> {
        LabelNode<LazyPIDTree.PacketBlock<PacketInterpreter.Numbered>> node;
        List<LazyPIDTree.PacketBlock<PacketInterpreter.Numbered>> children = new ArrayList<>();
        
        public EdgeNode(String label, TreeNode parent) {
            this.node = new LabelNode<>(label, parent, children);
        }
        
        public void add(T pkt, DefaultTreeModel model) {
            LazyPIDTree.addChildPacket(node, children, model, pkt);
        }
    }
    
    /**
     * Base for edge keys. Equality is delegated to EdgeComparator, so two keys are equal exactly
     * when the comparator returns 0, which never happens between keys of different kinds.
     */
    public static abstract class EdgeParams {
        public abstract String label();
        public String toString() {
            return label();
        }
        public boolean equals(Object obj) {
            if (obj instanceof EdgeParams) {
                return 0 == new EdgeComparator().compare(this, (EdgeParams)obj);
            }
            return false;
        }
    }
    
    /**
     * A direction-specific key: traffic from A:1 to B:2 and traffic from B:2 to A:1 get distinct
     * keys and therefore distinct map entries.
     */
    public static class UDPEdgeParams extends EdgeParams {
        final String source;
        final String dest;
        final int sourcePort;
        final int destPort;

        public UDPEdgeParams(String source, int sourcePort, String dest, int destPort) {
            // Addresses are checked up front because the comparator calls compareTo on them.
            if (dest == null)
                throw new NullPointerException("dest can not be null");
            if (source == null)
                throw new NullPointerException("source can not be null");

            this.dest = dest;
            this.destPort = destPort;

            this.source = source;
            this.sourcePort = sourcePort;
        }

        public String label() {
            return source + ":" + sourcePort + " -> " + dest + ":" + destPort;
        }
    }

    public static class TCPEdgeParams extends EdgeParams {
        final String source;
        final String dest;
        final int sourcePort;
        final int destPort;

        public TCPEdgeParams(String source, int sourcePort, String dest, int destPort) {
            if (dest == null)
                throw new NullPointerException("dest can not be null");
            if (source == null)
                throw new NullPointerException("source can not be null");

            // order the endpoints so both directions of a conversation give the same key
            if (source.compareTo(dest) < 0 || source.equals(dest) && sourcePort < destPort) {
                this.dest = dest;
                this.destPort = destPort;

                this.source = source;
                this.sourcePort = sourcePort;
            } else {
                this.dest = source;
                this.destPort = sourcePort;
                
                this.source = dest;
                this.sourcePort = destPort;
            }
        }

        public String label() {
            return source + ":" + sourcePort + " <=> " + dest + ":" + destPort;
        }

        /**
         * True for a packet going from the stored source endpoint to the stored dest endpoint.
         * Packets that are not TCP never match.
         */
        public boolean matchAlice(IPPacket pkt) {
            if (! (pkt.payloadPacket instanceof TCPPacket)) {
                return false;
            }
            TCPPacket tp = (TCPPacket)pkt.payloadPacket;
            return pkt.dec.getSource().equals(source)
                && tp.dec.getSourcePort() == sourcePort
                && pkt.dec.getDestination().equals(dest)
                && tp.dec.getDestinationPort() == destPort;
        }

        /**
         * Tests the reverse direction, from the dest endpoint to the source endpoint, so that
         * together with matchAlice it splits a conversation into its two sides.
         */
        public boolean matchBob(IPPacket pkt) {
            if (! (pkt.payloadPacket instanceof TCPPacket)) {
                return false;
            }
            TCPPacket tp = (TCPPacket)pkt.payloadPacket;
            return pkt.dec.getSource().equals(dest)
                && tp.dec.getSourcePort() == destPort
                && pkt.dec.getDestination().equals(source)
                && tp.dec.getDestinationPort() == sourcePort;
        }

    }

    /**
     * Address-only key for IP packets that carry neither UDP nor TCP.
     */
    public static class IPEdgeParams extends EdgeParams {
        final String source;
        final String dest;

        public IPEdgeParams(String source, String dest) {
            this.dest = dest;
            this.source = source;
        }

        public String label() {
            return source + " -> " + dest;
        }

    }

    /**
     * Keys are ordered by source address, then source port, then dest address and dest port. A
     * plain IP key has no ports, so it sorts before every UDP and TCP key of its source address.
     * Keys of mixed kinds never compare equal, even when their shared fields match: UDP sorts
     * after TCP. Reversed pairs negate the same helper, so the order stays antisymmetric.
     */
    public static class EdgeComparator implements Comparator<EdgeParams> {

        /**
         * Dispatches on the runtime kinds of both keys. Each mixed pair has one helper, and the
         * reversed pair negates that helper's result. A null, or an EdgeParams of any other
         * subclass, reaches the exception at the end.
         */
        public int compare(EdgeParams o1, EdgeParams o2) {
            if (o1 instanceof UDPEdgeParams) {
                UDPEdgeParams a = (UDPEdgeParams)o1;
                if (o2 instanceof UDPEdgeParams) {
                    UDPEdgeParams b = (UDPEdgeParams)o2;
                    return compare2(a, b);
                } else if (o2 instanceof TCPEdgeParams) {
                    TCPEdgeParams b = (TCPEdgeParams)o2;
                    return compare4(a, b);
                } else if (o2 instanceof IPEdgeParams) {
                    return compare1(a, (IPEdgeParams)o2);
                }
            } else if (o1 instanceof TCPEdgeParams) {
                TCPEdgeParams a = (TCPEdgeParams)o1;
                if (o2 instanceof TCPEdgeParams) {
                    TCPEdgeParams b = (TCPEdgeParams)o2;
                    return compare3(a, b);
                } else if (o2 instanceof UDPEdgeParams) {
                    UDPEdgeParams b = (UDPEdgeParams)o2;
                    // compare4 only accepts the UDP key first, so the TCP-first case swaps the
                    // arguments and negates the result.
                    return -(compare4(b, a));
                } else if (o2 instanceof IPEdgeParams) {
                    return compare3b(a, (IPEdgeParams)o2);
                }
            } else if (o1 instanceof IPEdgeParams) {
                IPEdgeParams a = (IPEdgeParams)o1;
                if (o2 instanceof UDPEdgeParams) {
                    UDPEdgeParams b = (UDPEdgeParams)o2;
                    return -(compare1(b, a));
                } else if (o2 instanceof TCPEdgeParams) {
                    TCPEdgeParams b = (TCPEdgeParams)o2;
                    return -compare3b(b, a);
                } else if (o2 instanceof IPEdgeParams) {
                    return compare0(a, (IPEdgeParams)o2);
                }
            }

            throw new IllegalStateException("incomplete comparison logic");
        }

        /**
         * Uses the same field order as the single-kind helpers. The kind breaks the tie only when
         * all four fields match.
         */
        public static int compare4(UDPEdgeParams a, TCPEdgeParams b) {
            int rval = compareAddresses(a.source, b.source);
            if (rval != 0) return rval;
            rval = compareInt(a.sourcePort, b.sourcePort);
            if (rval != 0) return rval;
            rval = compareAddresses(a.dest, b.dest);
            if (rval != 0) return rval;
            rval = compareInt(a.destPort, b.destPort);
            if (rval != 0) return rval;

            return 1; // UDP always after TCP
        }

        public static int compare2(UDPEdgeParams a, UDPEdgeParams b) {
            int rval = compareAddresses(a.source, b.source);
            if (rval != 0) return rval;
            rval = compareInt(a.sourcePort, b.sourcePort);
            if (rval != 0) return rval;
            rval = compareAddresses(a.dest, b.dest);
            if (rval != 0) return rval;
            return compareInt(a.destPort, b.destPort);
        }

        public static int compare1(UDPEdgeParams a, IPEdgeParams b) {
            int rval = compareAddresses(a.source, b.source);
            if (rval != 0) return rval;

            return 1; // a plain IP key has no source port, so UDP comes after it whatever the dest
        }
        
        public static int compare3(TCPEdgeParams a, TCPEdgeParams b) {
            int rval = compareAddresses(a.source, b.source);
            if (rval != 0) return rval;
            rval = compareInt(a.sourcePort, b.sourcePort);
            if (rval != 0) return rval;
            rval = compareAddresses(a.dest, b.dest);
            if (rval != 0) return rval;
            return compareInt(a.destPort, b.destPort);
        }

        public static int compare3b(TCPEdgeParams a, IPEdgeParams b) {
            int rval = compareAddresses(a.source, b.source);
            if (rval != 0) return rval;
            return 1; // a plain IP key has no source port, so TCP comes after it whatever the dest
        }

        public static int compare0(IPEdgeParams a, IPEdgeParams b) {
            int rval = compareAddresses(a.source, b.source);
            if (rval != 0) return rval;
            return compareAddresses(a.dest, b.dest);
        }
    }

    /**
     * Presents the payloads of one edge as a single byte sequence and takes the next matching
     * payload from base on each anotherBuffer call. The iterator is consumed, so each instance
     * reads its packets only once.
     */
    public static class PayloadsForEdge extends LazyByteSequence {
        Iterator<? extends PacketInterpreter> base;
        EdgeParams key;

        public PayloadsForEdge(EdgeParams key, Iterator<? extends PacketInterpreter> base) {
            this.key = key;
            this.base = base;
        }

        /**
         * Skips packets that yield null, such as other edges, error nodes and hex dumps. It throws
         * EOFException when base runs out without another match.
         */
        protected ByteSequence anotherBuffer() throws IOException {
            while (base.hasNext()) {
                PacketInterpreter pi = base.next();
                ByteSequence nextBuffer = extract(key, pi);
                if (nextBuffer != null)
                    return nextBuffer;
            }

            throw new EOFException("out of packets");
        }

        /**
         * Unwraps pcap record and Ethernet layers recursively down to the IP packet. Only UDP and
         * TCP payloads on a matching edge yield bytes. A matching packet of any other transport
         * prints a stack trace and yields null, and so does an unknown wrapper type.
         */
        public static ByteSequence extract(EdgeParams key, PacketInterpreter pi) {
            if (pi instanceof PcapPacketWrapper) {
                PcapPacketWrapper pkt = (PcapPacketWrapper)pi;
                return extract(key, pkt.payloadPacket);
            } else if (pi instanceof Pcap2PacketWrapper) {
                Pcap2PacketWrapper pkt = (Pcap2PacketWrapper)pi;
                return extract(key, pkt.payloadPacket);
            } else if (pi instanceof EthernetPacket) {
                EthernetPacket pkt = (EthernetPacket)pi;
                return extract(key, pkt.payloadPacket);
            } else if (pi instanceof IPPacket) {
                IPPacket pkt = (IPPacket)pi;
                // For a TCP packet the rebuilt key is normalized, so packets in both directions
                // match a TCP key and their payloads come out interleaved in iterator order.
                EdgeParams pa = edgeParamsFor(pkt);
                if (! pa.equals(key)) {
                    return null;
                }

                if (pkt.payloadPacket instanceof UDPPacket) {
                    return ((UDPPacket)pkt.payloadPacket).dec.getPayload();
                } else if (pkt.payloadPacket instanceof TCPPacket) {
                    return ((TCPPacket)pkt.payloadPacket).dec.getPayload();
                } else {
                    (new IllegalStateException("unhandled packet type "
                            + pkt.payloadPacket.getClass().getName())).printStackTrace();
                }
            } else if (pi instanceof ExceptionNode) {
                // Decode failures and hex dumps carry no payload for any edge, so they are skipped
                // without a stack trace.
                return null;
            } else if (pi instanceof HexDump) {
                return null;
            }

            (new IllegalStateException("unhandled packet type "
                    + pi.getClass().getName())).printStackTrace();
            return null;
        }
    }

    /**
     * Unlike PayloadsForEdge, this yields each matching UDP or TCP payload as its own element,
     * keeping packet boundaries. Null ends the iteration.
     */
    public static class BuffersForEdge extends CachingIterator<ByteSequence> {
        Iterator<? extends PacketInterpreter> base;
        EdgeParams key;

        public BuffersForEdge(EdgeParams key, Iterator<? extends PacketInterpreter> packets) {
            this.base = packets;
            this.key = key;
        }

        /* (overrides)
         * @see com.evtario.jmftoy.CachingIterator#manufactureForCache()
         */
        protected ByteSequence manufactureForCache() {
            // Filters packets the same way as PayloadsForEdge.anotherBuffer, but returns null when
            // the packets run out instead of throwing.
            while (base.hasNext()) {
                PacketInterpreter pi = base.next();
                ByteSequence rval = PayloadsForEdge.extract(key, pi);
                if (rval != null) {
                    return rval;
                }
            }

            return null;
        }
    }

    /**
     * A choice of interpretation offered for an edge. go builds the interpreter for the given key
     * or returns null, which pidChanged treats as removal. Each implementation's toString supplies
     * its display name.
     */
    public static interface EdgeAction {
        public PacketInterpreter go(EdgeParams p);
    }

    public static class NoInterpretation implements EdgeAction {
        public PacketInterpreter go(EdgeParams p) {
            return null;
        }
        public String toString() {
            return "default";
        }
    }
    
    /**
     * This class and the following action classes are inner, not static, so they can reach
     * rawPackets, model and the enclosing PacketStream, which becomes the parent of each new
     * interpreter.
     */
    public class HexDumpInterpretation implements EdgeAction {
        public PacketInterpreter go(EdgeParams p) {
            // The hex dump is titled with the edge's label and reads the edge's concatenated
            // payloads.
            return new HexDump(p.toString(), PacketStream.this, new PayloadsForEdge(p, rawPackets.iterator()));
        }
        public String toString() {
            return "hex dump";
        }
    }

    public class TransportStream implements EdgeAction {
        public PacketInterpreter go(EdgeParams p) {
            // The transport stream decoder receives the edge's payloads joined into one continuous
            // byte sequence.
            return new MPEGTransportStream(model, PacketStream.this, new PayloadsForEdge(p, rawPackets.iterator()));
        }
        public String toString() {
            return "MPEG transport stream";
        }
    }

    public class DSMCCSequence implements EdgeAction {
        public PacketInterpreter go(EdgeParams p) {
            // Also reads the concatenated payloads, and gets a title built from the edge label.
            return new com.evtario.jmftoy.pi.dsmcc.DSMCCSequence(PacketStream.this, new PayloadsForEdge(p, rawPackets.iterator()),
                    model, "DSMCC " + p.label());
        }
        public String toString() {
            return "DSMCC sequence";
        }
    }

    public class LSCProxySequence implements EdgeAction {
        public PacketInterpreter go(EdgeParams p) {
            // Uses BuffersForEdge instead of PayloadsForEdge, so the LSC proxy decoder receives
            // each payload as a separate buffer.
            return new com.evtario.jmftoy.pi.lsc.LSCProxySequence(PacketStream.this,
                    new BuffersForEdge(p, rawPackets.iterator()), model, "LSC proxy " + p.label());
        }
        public String toString() {
            return "LSC Proxy";
        }
    }

    public class TCPConversationInterpretation implements EdgeAction {
        public PacketInterpreter go(EdgeParams p) {
            // The cast holds for keys chosen from menuOptions_, which offers this action only for
            // TCP edges. The conversation stream receives the full packet list instead of
            // extracted payloads.
            return new TCPConversationStream((TCPEdgeParams)p, PacketStream.this, rawPackets, model);
        }
        public String toString() {
            return "TCP conversation";
        }
    }

    /**
     * Button handler for an edge row. Subclasses supply the component that owns the save dialog.
     */
    public abstract class SavePayloadCallback implements PIDTable.ButtonCallback<EdgeParams> {
        public abstract Component getParentComponent();
        public void fire(EdgeParams p) {
            // Writes every UDP or TCP payload on the edge, in packet order, through a save dialog.
            MPEGElementaryStream.dialogSaveBuffer(getParentComponent(), new PayloadsForEdge(p, rawPackets.iterator()));
        }
        public String getLabel() {
            return "save";
        }
        public String getTitle() {
            return "file";
        }
    }
}
