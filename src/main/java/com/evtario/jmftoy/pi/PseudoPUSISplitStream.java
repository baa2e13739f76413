/*
 * Tree node whose children are filled in by a background thread. The given packets and PID feed a
 * LazyPseudoPUSIList, which a LazyPacketTreeBuilder walks, adding children and notifying the
 * model. Its out-of-memory callback sets the truncated flag.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.LazyPseudoPUSIList;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/*
 *
 * PseudoPUSISplitStream
 *
 * WORK IN PROGRESS
 *
 */
public class PseudoPUSISplitStream extends ParentPacketInterpreter
{
    LazyPseudoPUSIList rawPackets;
    DefaultTreeModel model;
    boolean truncated = false;

    public PseudoPUSISplitStream
        (TreeNode parent,
         List<PacketInterpreter.Numbered> packets,
         int pid,
         DefaultTreeModel model)
    {
        super(parent);

        // A mutable list must replace the immutable empty default before the builder is handed it.
        children = new ArrayList<>();
        rawPackets = new LazyPseudoPUSIList(packets, pid, this);
        this.model = model;

        Thread t = new LazyPacketTreeBuilder
            (this, rawPackets, children, model, "PUSI scanner") {
                 protected void outOfMemoryCallback()
                 {
                     PseudoPUSISplitStream.this.truncated = true;
                 }
            };

        // Runs as a daemon, so the scan never keeps the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    public Component getReadout()
    {
        return scrolledText("NYI");
    }

    public long getLength()
    {
        return 0;
    }

    public String treeLabel()
    {
        return "pseudo PUSI sequence";
    }
}
