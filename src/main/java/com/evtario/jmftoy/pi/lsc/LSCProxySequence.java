/*
 * Turns a sequence of captured buffers into a tree branch of LSC packets.
 * LSCProxyPacketsFromBuffers parses each buffer on demand, a LazyListFromIterator wraps that
 * iterator, and a LazyPacketTreeBuilder started in the constructor fills the branch's child list
 * in the background and reports the additions through the tree model.
 */
package com.evtario.jmftoy.pi.lsc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyListFromIterator;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.LazyPacketTreeBuilder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;

public class LSCProxySequence extends ParentPacketInterpreter {
    private final String label;
    /**
     * Each buffer yields exactly one node: a parsed LSC packet, or an ExceptionNode when parsing
     * fails, so one bad buffer does not end the sequence.
     */
    public static class LSCProxyPacketsFromBuffers implements Iterator<PacketInterpreter.Numbered> {
        protected final Iterator<ByteSequence> buffersForEdge;
        protected PacketInterpreter parent;
        protected long index = 0;

        public LSCProxyPacketsFromBuffers(PacketInterpreter parent, Iterator<ByteSequence> buffersForEdge) {
            this.parent = parent;
            this.buffersForEdge = buffersForEdge;
        }

        @Override
        public boolean hasNext() {
            return buffersForEdge.hasNext();
        }

        @Override
        public PacketInterpreter.Numbered next() {
            ByteSequence buffer = buffersForEdge.next();

            try {
                // The first 16 bytes of every buffer are skipped before parsing, so the op code
                // byte 2 is read at byte 18 of the buffer as captured.
                return LSCPacket.parse(parent, new ShiftedSequence(buffer, 16 ), index++);
            } catch (DecodeException e) {
                return new ExceptionNode(parent, index, e, buffer);
            }
        }

        @Override
        public void remove() {
            buffersForEdge.remove();
        }
    }

    public LSCProxySequence(PacketInterpreter parent, Iterator<ByteSequence> buffersForEdge, DefaultTreeModel model, String label) {
        super(parent);
        this.label = label;

        LSCProxyPacketsFromBuffers bufferPackets = new LSCProxyPacketsFromBuffers(this, buffersForEdge);
        LazyListFromIterator<PacketInterpreter.Numbered> rawPackets = new LazyListFromIterator<PacketInterpreter.Numbered>(bufferPackets);

        ArrayList<PacketInterpreter> children_ = new ArrayList<PacketInterpreter>();
        // children refers to the same list the builder appends to, so the tree shows packets as
        // the background thread adds them.
        children = children_; 
        LazyPacketTreeBuilder<PacketInterpreter.Numbered> b = new LazyPacketTreeBuilder<PacketInterpreter.Numbered>(this, rawPackets, children_, model, "building " + label);
        b.start();
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public Component getReadout() {
        return scrolledText("blah");
    }

    @Override
    public String treeLabel() {
        return label;
    }

}
