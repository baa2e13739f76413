/*
 * Interprets a byte stream as a sequence of DVB A045 messages and lets the user route each
 * datagram stream to a chosen interpreter. A background LazyPacketTreeBuilder walks the messages
 * into a "packets" branch and, from each data provision message, collects the distinct client and
 * data id pairs into keys, refreshing a PIDTable. Picking an action in that table calls
 * pidChanged, which builds an interpretation over a ByteSequenceFromKey that re-scans the messages
 * with its own iterator and yields only that pair's datagrams. The interpretations sit in key
 * order before the packets branch among the children.
 */
package com.evtario.jmftoy.pi.opencas;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.PIDTable;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.LabelNode;
import com.evtario.jmftoy.pi.LazyPacketTreeBuilder;
import com.evtario.jmftoy.pi.MPEGTransportStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.seeker.LazyByteSequence;

import java.awt.Component;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class DVB_A045Stream extends ParentPacketInterpreter<PacketInterpreter> implements MPEGFileNode, PIDTable.AdjustListener<DVB_A045Stream.DatagramKey, DVB_A045Stream.StreamAction> {
    ByteSequence buffer;
    boolean truncated = false;
    
    protected LazyPacketTreeBuilder<PacketInterpreter.Numbered> scannerThread;
    /**
     * Distinct client and data id pairs seen so far, ordered by DatagramKey.compareTo; the scanner
     * thread adds to it and the PIDTable is refreshed from it.
     */
    private Collection<DatagramKey> keys = new TreeSet<DatagramKey>();
    protected Iterable<PacketInterpreter.Numbered> rawPackets;
    /**
     * Current interpretation per key, kept in key order because newChildArray lists them by
     * iterating this TreeMap.
     */
    protected Map<DatagramKey, PacketInterpreter> datagramStreamInterpretations = new TreeMap<DatagramKey, PacketInterpreter>();
    protected DefaultTreeModel model;
    protected PIDTable<DatagramKey, StreamAction> pidTable;
    protected LabelNode<PacketInterpreter> packetTree;
    
    public DVB_A045Stream(TreeNode parent, ByteSequence buffer, DefaultTreeModel model) {
        super(parent);
        this.buffer = buffer;
        this.model = model;
        
        // Every iterator() call starts a fresh DVB_A04Iterator at the buffer's start, so the
        // scanner and each ByteSequenceFromKey walk the messages independently.
        rawPackets = new Iterable<PacketInterpreter.Numbered>() {
            @Override
            public Iterator<PacketInterpreter.Numbered> iterator() {
                return new DVB_A04Iterator(buffer);
            }
        };
        // This stream is the table's listener, so a choice made for a key arrives in pidChanged.
        pidTable = new PIDTable<DatagramKey, StreamAction>(keys, new MyMenuBuilder(), this);
        
        
        ArrayList<PacketInterpreter> c2 = new ArrayList<PacketInterpreter>();
        packetTree = new LabelNode<PacketInterpreter>("packets", this, c2);

        // The scanner fills c2, the packets node's child list, rather than this node's own
        // children.
        scannerThread = new LazyPacketTreeBuilder<PacketInterpreter.Numbered>(packetTree, rawPackets, c2, model, "scanning as DVB A045") {
            @Override
            protected void perPacketCallback(PacketInterpreter.Numbered pkt) {
                super.perPacketCallback(pkt);
                
                if (pkt instanceof GenericMessage) {
                    GenericMessage msg = (GenericMessage) pkt;
                    
                    // data provision message carrying a datagram
                    if (msg.dec.getMessageType() == 0x211) {
                        Integer clientId = msg.dec.getInt(EMMG_MUX.client_id);
                        Integer dataId = msg.dec.getShort(EMMG_MUX.data_id);
                        
                        if (clientId != null && dataId != null) {
                            // TreeSet.add returns false for a pair already seen, so the table is
                            // refreshed only when a new pair appears.
                            if (keys.add(new DatagramKey(clientId, dataId))) {
                                pidTable.refresh(keys);
                            }
                        }
                    }
                }
            }
            
            @Override
            protected void outOfMemoryCallback() {
                super.outOfMemoryCallback();
                truncated = true;
            }
        };
        
        // Until a datagram stream is given an interpretation, the packets branch is the only
        // child.
        children = Arrays.asList(new PacketInterpreter [] {packetTree});
        
        scannerThread.start();
    }
    
    @Override
    public long getLength() {
        return buffer.getLength();
    }

    @Override
    public Component getReadout() {
        Box b = Box.createVerticalBox();
        b.add(new JTextArea("DVB A045\na.k.a. ETSI TS 103 197\n"));
        b.add(new JScrollPane(pidTable));
        b.add(new JScrollPane(new HexTextPane(buffer)));
        
        return b;
    }

    /**
     * A null interpretation, as from the "none" action, removes the key; otherwise it replaces any
     * earlier one. The child list is then rebuilt and the old and new lists go to issueNodeChanges
     * so the tree model learns what changed.
     */
    private void setInterpretation(DatagramKey key, PacketInterpreter pi) {
        if (pi == null) {
            datagramStreamInterpretations.remove(key);
        } else {
            datagramStreamInterpretations.put(key, pi);
        }
        
        List<PacketInterpreter> oldChildren = children;
        children = newChildArray();
        
        issueNodeChanges(this, model, oldChildren, children);
    }
    /**
     * Interpretations come first in key order and the packets branch last; e.g. interpretations
     * set for c=1;d=3 and c=1;d=2 give [c=1;d=2 view, c=1;d=3 view, packets].
     */
    protected ArrayList<PacketInterpreter> newChildArray() {
        ArrayList<PacketInterpreter> children = new ArrayList<PacketInterpreter>();
        children.addAll(datagramStreamInterpretations.values());
        children.add(packetTree);
        return children;
    }

    /**
     * Each call makes a new lazy sequence with its own message iterator, so repeated choices for
     * the same key do not share a read position.
     */
    public ByteSequence streamFromKey(DatagramKey key) {
        return new ByteSequenceFromKey(key);
    }
    
    @Override
    public String treeLabel() {
        if (scannerThread.isAlive())
            return "DVB A045 ";
        else 
            return "DVB A045 ...";
    }
    
    @Override
    public void deactivate() {
        scannerThread.deactivate();
    }
    
    /**
     * True when the first byte is 2, the whole first message is present, and the buffer either
     * ends right after it or continues with another 2. The length is 5 plus the value read by
     * integer(24, 16); e.g. a value of 10 means bytes 0 to 14 must exist and byte 15, if present,
     * must be 2. A read failure counts as false.
     */
    public static boolean likely(ByteSequence buffer) {
        try {
            if (!buffer.hasByteAt(0))
                return false;
            
            if (buffer.getByte(0) != 2) 
                return false;
            
            int length = 5 + new CommonDecoder(buffer).integer(24, 16);
            
            if (!buffer.hasByteAt(length - 1))
                return false;
            
            return !buffer.hasByteAt(length) || 2 == buffer.getByte(length);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void pidChanged(DatagramKey key, StreamAction newAction) {
        // The action receives this stream as parent and a fresh datagram sequence for the key; its
        // result, possibly null, goes to setInterpretation.
        setInterpretation(key, newAction.interpret(this, streamFromKey(key), model));
    }
    
    /**
     * Identifies one datagram stream by its client id and data id; TreeSet and TreeMap locate keys
     * through compareTo, which orders by client id and then by data id.
     */
    public static class DatagramKey implements Comparable<DatagramKey> {
        public final int clientId, dataId;
        
        public DatagramKey(int clientId, int dataId) {
            this.clientId = clientId;
            this.dataId = dataId;
        }
        
        public boolean matches(int clientId, int dataId) {
            return this.clientId == clientId && this.dataId == dataId;
        }

        public static int cmp(int first, int second) {
            // Returns the sign of the comparison directly, so unlike subtracting the two values it
            // cannot overflow for ids far apart.
            return first > second ? 1 : first == second ? 0 : -1;
        }
        @Override
        public int compareTo(DatagramKey arg) {
            int rval = cmp(clientId, arg.clientId);
            
            if (rval != 0)
                return rval;
            
            return cmp(dataId, arg.dataId);
        }
        @Override
        public String toString() {
            return "c=" + clientId + ";d=" + dataId;
        }
    }
        
    /**
     * Turns a key's datagram sequence into a tree node; returning null means the key gets no child
     * node.
     */
    public static interface StreamAction {
        public PacketInterpreter interpret(TreeNode parent, ByteSequence buffer, DefaultTreeModel model);
    }
    public static class MyMenuBuilder implements PIDTable.MenuBuilder<DatagramKey, StreamAction> {
        /**
         * The three choices offered for every key; the first, "none", is the default and produces
         * no interpretation.
         */
        public static final StreamAction[] options = new StreamAction[] {
            new StreamAction() {
                @Override
                public PacketInterpreter interpret(TreeNode parent, ByteSequence buffer, DefaultTreeModel model) {
                    return null;
                }
                public String toString() {
                    return "none";
                }
            },
            new StreamAction() {
                @Override
                public PacketInterpreter interpret(TreeNode parent, ByteSequence buffer, DefaultTreeModel model) {
                    return new HexDump(parent, buffer);
                }
                public String toString() {
                    return "hex";
                }
            },
            new StreamAction() {
                @Override
                public PacketInterpreter interpret(TreeNode parent, ByteSequence buffer, DefaultTreeModel model) {
                    return new MPEGTransportStream(model, parent, buffer);
                }
                @Override
                public String toString() {
                    return "MPEG transport stream";
                }
            }
        };

        @Override
        public StreamAction getDefaultAction() {
            return options[0];
        }

        @Override
        public StreamAction[] menuOptions(DatagramKey pid) {
            return options;
        }
        
        
    }
    /**
     * An inner class, so it reads the enclosing stream's rawPackets; it supplies one key's
     * datagrams through anotherBuffer, one matching message per call.
     */
    public class ByteSequenceFromKey extends LazyByteSequence {
        Iterator<PacketInterpreter.Numbered> base;
        private final DatagramKey key;
        
        public ByteSequenceFromKey(DatagramKey key) {
            this.key = key;            
            base = rawPackets.iterator();
        }

        @Override
        protected ByteSequence anotherBuffer() throws IOException {
            // Skips every message that is not a data provision message for this key or that lacks
            // a datagram field; only the first datagram value of a matching message is returned.
            while (base.hasNext()) {
                PacketInterpreter.Numbered pi = base.next();

                if (pi instanceof GenericMessage) {
                    GenericMessage msg = (GenericMessage) pi;

                    if (msg.dec.getMessageType() == 0x211) {
                        Integer clientId = msg.dec.getInt(EMMG_MUX.client_id);
                        Integer dataId = msg.dec.getShort(EMMG_MUX.data_id);

                        if (clientId != null && dataId != null && key.matches(clientId, dataId)) {
                            List<ByteSequence> rval = msg.dec.getMatchingValues(EMMG_MUX.datagram);
                            if (rval != null) {
                                return rval.get(0);
                            }
                        }
                    }
                }
            }
            
            throw new EOFException("out of packets");
        }
    }

}
