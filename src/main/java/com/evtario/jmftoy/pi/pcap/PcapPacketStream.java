/*
 * Parses a libpcap capture into a browsable tree. The constructor decodes the file header and
 * lazily iterates its records with PcapPacketIterator, using the header's byte order and link
 * type. A background LazyPacketTreeBuilder appends each record under "all packets" and passes it
 * to populateSecondaryTrees. That method files IP packets under one EdgeNode per EdgeParams key,
 * and files the rest under an "unclassified packets" node. The builder thread and callers share
 * perEdge, children, garbage and readout, so the methods that change them lock this stream.
 */
package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyListFromIterator;
import com.evtario.jmftoy.PIDTable;
import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.pcap.PcapHeaderDecoder;
import com.evtario.jmftoy.pi.LabelNode;
import com.evtario.jmftoy.pi.LazyPIDTree;
import com.evtario.jmftoy.pi.LazyPacketTreeBuilder;
import com.evtario.jmftoy.pi.MPEGElementaryStream;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class PcapPacketStream extends PacketStream {
	public static final String DESCRIPTION = "libpcap file";

	/**
	 * Header decoder; its byte-order decoder and network value configure the record iterator.
	 */
	PcapHeaderDecoder dec;
	protected LazyPacketTreeBuilder<Numbered> t;
	/**
	 * EdgeComparator fixes the iteration order, which adjustTree reuses as the order of edge nodes
	 * in the tree.
	 */
	protected TreeMap<EdgeParams, EdgeNode> perEdge =
        new TreeMap<EdgeParams, EdgeNode>(new EdgeComparator());
    /**
     * Created by the first packet that carries no IP packet; garbageChildren backs it.
     */
    protected LabelNode<LazyPIDTree.PacketBlock<Numbered>> garbage	= null;
    protected ArrayList<LazyPIDTree.PacketBlock<Numbered>> garbageChildren = null;
    
    /**
     * Created once by getReadout; a non-null value tells populateSecondaryTrees_ to refresh the
     * streams table.
     */
    Container readout = null;
	
	public PcapPacketStream(ByteSequence buffer, TreeNode parent, DefaultTreeModel model) throws DecodeException {
		super(parent, model);
		
		dec = new PcapHeaderDecoder(buffer);
		
		children = new ArrayList<PacketInterpreter>();

        // The builder fills this list, which is the same list the "all packets" node displays.
        List<Numbered> x = new ArrayList<Numbered>();
        allNode = new LabelNode<Numbered>("all packets", this, x);
        children.add(allNode);
        
        rawPackets = new LazyListFromIterator<Numbered>(
            new PcapPacketIterator(this, dec.packetsBuffer(), dec.dec, (int)dec.getNetwork())
        );

        // Each packet is classified after the builder's own handling, and edge blocks are closed
        // once the whole file has been read.
        t = new LazyPacketTreeBuilder<Numbered>(allNode, rawPackets, x, model, "pcap thread") {
            public void run() {
            	super.run();
                PcapPacketStream.this.closeSecondaryTrees();
            }

            @Override
            protected void perPacketCallback(Numbered pkt) {
                super.perPacketCallback(pkt);
                PcapPacketStream.this.populateSecondaryTrees(pkt);
            }
        };
        // Packets keep arriving on this thread after the constructor returns.
        t.start();
	}
	
   	public long getLength() {
   		return dec.getLength();
   	}

    public Component getReadout() {
        if(null == readout) {
            JTabbedPane pane = new JTabbedPane();                

        	StringBuffer msg = new StringBuffer();
        	msg.append("libpcap file\n===\n");
        	msg.append(report(dec, "version") +
                report(dec, "thiszone") +
                report(dec, "sigfigs") +
                report(dec, "snaplen") +
                report(dec, "network")                
            );

            pane.add("header", scrolledTextWithHex(msg, dec.getBuffer()));

            TreeMap<EdgeParams, EdgeNode> edges;
            synchronized (this) {
                // A snapshot taken under the lock lets the table be built without blocking the
                // builder thread.
                edges = new TreeMap<EdgeParams, EdgeNode>(perEdge);
            }
            PIDTable<EdgeParams, EdgeAction> table = new PIDTable<EdgeParams, EdgeAction>(
            	edges.keySet(), new PIDTable.MenuBuilder<EdgeParams, EdgeAction>() {
                    @Override
                    public EdgeAction getDefaultAction() {
                        return new NoInterpretation();
                    }
                    
                    @Override
                    public EdgeAction[] menuOptions(EdgeParams pid) {
                        return PcapPacketStream.this.menuOptions_(pid);
                    }
                }, 
                this,
                Arrays.asList(
    				new PIDTable.ButtonCallback[] {
        				new SavePayloadCallback() {
        					public Component getParentComponent() {
        						return readout;
        					}
        				}
        			}
                )
            );
            pane.add("streams", new JScrollPane(table));

            // Setting readout and checking sizes under the same lock means no edge is missed. For
            // example, a snapshot of 2 edges against a map now holding 4 refreshes the table with
            // all 4. Later additions refresh it through populateSecondaryTrees_.
            synchronized (this) {
                readout = pane;
                if (perEdge.size() != edges.size()) {
                    table.refresh(perEdge.keySet());
                }
            }
        }
        return readout;
    }
    
    public String treeLabel() {
        return DESCRIPTION;
    }
    
    public void deactivate() {
        t.deactivate();
    }

    /**
     * Unwraps the libpcap record, then Ethernet, recursing until an IPPacket is reached. Other
     * packets are cloned with a null parent where possible and then added to unclassified; a
     * packet that cannot be cloned is logged and added unchanged.
     */
    public void populateSecondaryTrees(Numbered pkt) {
        if (pkt instanceof PcapPacketWrapper) {
            populateSecondaryTrees(((PcapPacketWrapper)pkt).payloadPacket);
        } else if (pkt instanceof EthernetPacket) {
            populateSecondaryTrees(((EthernetPacket)pkt).payloadPacket);
        } else if (pkt instanceof IPPacket) {
            IPPacket pi = (IPPacket)pkt;
            populateSecondaryTrees_(pi);
        } else {
	        if (pkt instanceof PacketCloneable) {
				pkt = (Numbered)((PacketCloneable)pkt).adoptedClone(null);
	        } else {
	        	new IllegalArgumentException("pkt isn't clonable").printStackTrace();
	        }
            addUnclassifiedPacket(pkt);
        }        
    }
    
    /**
     * A new key creates an EdgeNode, rebuilds the children and refreshes a shown table. A key
     * matching an existing edge under another label is only logged, and the packet joins that
     * edge. Any exception is printed, and the packet is skipped.
     */
    protected synchronized void populateSecondaryTrees_(IPPacket pkt) {
        try {
        	EdgeParams p = PacketStream.edgeParamsFor(pkt);
        	
            EdgeNode<Numbered> edgeNode = perEdge.get(p);
			if (null == edgeNode) {
                System.out.println("add( " + p.label() + " )");
            	edgeNode = new EdgeNode<Numbered>(p.label(), this);
                perEdge.put(p, edgeNode);

            	adjustTree();

				if(readout != null) {
                    PIDTable<EdgeParams, ?> table =
                    	MPEGElementaryStream.findPIDTable(readout);
                    table.refresh(perEdge.keySet());
                }
			} else if (!edgeNode.node.label.equals(p.label())) {
                System.out.println(edgeNode.node.label + " != " + p.label());
            }
			edgeNode.add(pkt, model);
        } catch (Exception e) {
        	e.printStackTrace();
		}
    }    
    
    /**
     * Order of children: all packets, then interpretations, then edges in key order, then
     * unclassified. issueNodeChanges derives model events from the old and new lists.
     */
    protected synchronized void adjustTree() {
        ArrayList<PacketInterpreter> old =
        	new ArrayList<PacketInterpreter>(children);
        ArrayList<PacketInterpreter> future =
        	new ArrayList<PacketInterpreter>();
        
        future.add(allNode);
       	for (PacketInterpreter pi : interpretations.values()) {
       		future.add(pi);
        }
       	for (EdgeNode<Numbered> edge : perEdge.values()) {
       		future.add(edge.node);
        }
        if (garbage != null) {
            future.add(garbage);
        }
        
        children = future;            
        issueNodeChanges(this, model, old, children);
    }
    
    /**
     * On first use the node is appended at index children.size(), for example 3 when three
     * children exist, and the model is told of that insertion.
     */
    protected synchronized void addUnclassifiedPacket(Numbered pkt) {
    	if (garbage == null) {
            garbageChildren = new ArrayList<LazyPIDTree.PacketBlock<Numbered>>();
			garbage = new LabelNode<LazyPIDTree.PacketBlock<Numbered>>(
				"unclassified packets", this, garbageChildren
            );
            int idx = children.size();
            children.add(garbage);
            SwingThread.nodesWereInserted(model, this, new int[] { idx });
        }

        LazyPIDTree.addChildPacket(garbage, garbageChildren, model, pkt);
    }    

    /**
     * Called once on the builder thread after the final packet, to close each edge's last block.
     */
    protected synchronized void closeSecondaryTrees() {
        for (EdgeNode<Numbered> edgeNode : perEdge.values()) {
            LazyPIDTree.closeLastChild(edgeNode.children);
        }
    }
}
