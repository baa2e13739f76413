/*
 * Top-level tree node for a buffer of back-to-back DSM-CC messages. It does not parse anything
 * itself. It hands a LazyDSMCCMessageList over the buffer, its own children list and the tree
 * model to a LazyPacketTreeBuilder, which it starts from the constructor. deactivate forwards to
 * that builder.
 */
package com.evtario.jmftoy.pi.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.pi.LazyPacketTreeBuilder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class DSMCCSequence extends ParentPacketInterpreter implements MPEGFileNode {

    public static final String DESCRIPTION = "dsmcc sequence";
    protected LazyPacketTreeBuilder<PacketInterpreter.Numbered> lazyPacketTreeBuilder;
    public String label;
    
    public DSMCCSequence(TreeNode parent, ByteSequence buffer, DefaultTreeModel model, String label) {
        super(parent);
        this.children = new ArrayList<>();
        // children is created just before this call because the builder is given that same list.
        lazyPacketTreeBuilder = new LazyPacketTreeBuilder<PacketInterpreter.Numbered>( this, new LazyDSMCCMessageList(this, buffer), children, model, DESCRIPTION);
        lazyPacketTreeBuilder.start();
        this.label = label;
    }

    /**
     * Uses DESCRIPTION as the tree label.
     */
    public DSMCCSequence(TreeNode parent, ByteSequence buffer, DefaultTreeModel model) {
        this(parent, buffer, model, DESCRIPTION);
    }

    /**
     * Always 0; this node spans no bytes of its own.
     */
    public long getLength() {
        return 0;
    }

    public Component getReadout() {
        final StringBuffer msg = new StringBuffer();
        msg.append("dsmcc sequence\n===\n");
        return scrolledText(msg);
    }

    public String treeLabel() {
        return label;
    }

    public void deactivate() {
        lazyPacketTreeBuilder.deactivate();
    }


    
}
