/*
 * Presents the nodes of a DSMCCMessageIterator over the buffer as a list built from that iterator.
 */
package com.evtario.jmftoy.pi.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyListFromIterator;
import com.evtario.jmftoy.pi.PacketInterpreter;

import javax.swing.tree.TreeNode;

public class LazyDSMCCMessageList extends LazyListFromIterator<PacketInterpreter.Numbered> {
    public LazyDSMCCMessageList(TreeNode parent, ByteSequence buffer) {
        super(new DSMCCMessageIterator(parent, buffer));
    }
}
