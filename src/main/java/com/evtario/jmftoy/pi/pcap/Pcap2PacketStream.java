/*
 * Parses a version-2 pcap capture into a browsable tree. The constructor decodes the file header
 * and wraps the packet area in a lazily filled list fed by Pcap2PacketIterator. It then starts a
 * background LazyPacketTreeBuilder that appends each packet under "all packets" and, for each one,
 * calls populateSecondaryTrees. That method files IP packets under one EdgeNode per EdgeParams
 * key, and files anything else under a lazily created "unclassified packets" node. perEdge,
 * children, garbage and readout are shared between that thread and other callers, so the methods
 * that change them synchronize on this stream.
 */
package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyListFromIterator;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.PIDTable;
import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.pcap.Pcap2HeaderDecoder;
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

public class Pcap2PacketStream extends PacketStream implements MPEGFileNode {
	protected Pcap2HeaderDecoder dec;
	protected LazyPacketTreeBuilder<Numbered> t;
	/**
	 * Keys are ordered by EdgeComparator, and adjustTree adds edge nodes in this map's iteration
	 * order, so edges appear sorted in the tree.
	 */
	protected TreeMap<EdgeParams, EdgeNode> perEdge =
            new TreeMap<EdgeParams, EdgeNode>(new EdgeComparator());
    /**
     * Stays null until the first packet that carries no IP packet; garbageChildren is the block
     * list that backs it.
     */
    protected LabelNode<LazyPIDTree.PacketBlock<Numbered>> garbage	= null;
    protected ArrayList<LazyPIDTree.PacketBlock<Numbered>> garbageChildren = null;
    
    /**
     * Built once by getReadout and then reused; populateSecondaryTrees_ takes a non-null value to
     * mean a streams table exists and must be refreshed.
     */
    Container readout = null;
	
	public Pcap2PacketStream(ByteSequence buffer, TreeNode parent, DefaultTreeModel model) throws DecodeException {
		super(parent, model);
		
		dec = new Pcap2HeaderDecoder(buffer);
		
		children = new ArrayList<PacketInterpreter>();

        // The "all packets" node and the builder share this list, so the node shows packets as the
        // builder appends them.
        List<Numbered> x = new ArrayList<Numbered>();
        allNode = new LabelNode<Numbered>("all packets", this, x);
        children.add(allNode);
        
        rawPackets = new LazyListFromIterator<Numbered>(
            new Pcap2PacketIterator(this, dec.packetsBuffer(), dec.getDatalinkType())
        );

        // The overrides hook the secondary trees into the builder's thread: each packet is
        // classified right after the builder's own handling, and edge blocks are closed only after
        // the last packet.
        t = new LazyPacketTreeBuilder<Numbered>(allNode, rawPackets, x, model, "pcap thread") {
            public void run() {
            	super.run();
                Pcap2PacketStream.this.closeSecondaryTrees();
            }

            @Override
            protected void perPacketCallback(Numbered pkt) {
                super.perPacketCallback(pkt);
                Pcap2PacketStream.this.populateSecondaryTrees(pkt);
            }
        };
        // The thread runs while construction finishes and afterwards, so every other method may be
        // called while packets are still arriving.
        t.start();
	}
	
	public ByteSequence getBuffer() {
		return dec.buffer;
	}

   	public long getLength() {
   		return getBuffer().getLength();
   	}

    public Component getReadout() {
        if(null == readout) {
            JTabbedPane pane = new JTabbedPane();                

        	StringBuilder msg = new StringBuilder("PCAP version 2\n==\n\n");
            msg.append("RFC 1761");
            msg.append(report(dec, "version") +report(dec, "datalink type"));
            pane.add("header", scrolledTextWithHex(msg.toString(), dec.getBuffer()));

            TreeMap<EdgeParams, EdgeNode> edges;
            // The table is built outside the lock from this snapshot, so the builder thread is not
            // held up while Swing components are created.
            synchronized (this) {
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
                        return Pcap2PacketStream.this.menuOptions_(pid);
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

            // Publishing readout and comparing sizes under one lock catches edges added while the
            // table was being built. For example, a snapshot of 3 edges against a map now holding
            // 5 triggers a refresh with all 5. Edges added after this point are refreshed by
            // populateSecondaryTrees_.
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
        return "PCap v2";
    }
    
    public void deactivate() {
        t.deactivate();
    }

    /**
     * Recursively peels layers: a pcap wrapper passes on its payload, and an Ethernet packet
     * passes on its payload, until an IPPacket reaches populateSecondaryTrees_. Any other packet
     * is cloned with a null parent when it can be, and then added to the unclassified node. A
     * packet that cannot be cloned is reported and added as it is.
     */
    public void populateSecondaryTrees(Numbered pkt) {
        if (pkt instanceof Pcap2PacketWrapper) {
            populateSecondaryTrees(((Pcap2PacketWrapper)pkt).payloadPacket);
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
     * The first packet for a key creates its EdgeNode, rebuilds the children list and refreshes
     * any shown table. A later key with a different label is only logged, and the packet still
     * joins the existing edge. Any exception is printed, and the packet is then left out of the
     * secondary trees.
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
     * Rebuilds the children in a fixed order: all packets, then interpretations, then edge nodes
     * in key order, then the unclassified node last. issueNodeChanges compares the old and new
     * lists to notify the model.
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
     * The first call appends the node at the end of children and reports it at the old size. For
     * example, with 4 children the insertion index is 4. Later calls only add the packet.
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
     * Runs on the builder thread after the last packet, closing the final, still-open block of
     * each edge.
     */
    protected synchronized void closeSecondaryTrees() {
        for (EdgeNode<Numbered> edgeNode : perEdge.values()) {
            LazyPIDTree.closeLastChild(edgeNode.children);
        }
    }

}
