/*
 * Builds a tree node for a DVB subtitle stream whose children are filled in on a background
 * thread. Packets come from a lazy list that yields one subtitle segment list per matching PES
 * packet.
 */
package com.evtario.jmftoy.pi.dvb;

import com.evtario.jmftoy.pi.LazyPacketTreeBuilder;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class DVBA009Sequence
    extends ParentPacketInterpreter
{

    boolean truncated = false;

    public DVBA009Sequence(TreeNode parent,
                           Iterator<PacketInterpreter.Numbered> pesIterator,
                           int streamID,
                           DefaultTreeModel model)
    {
        super(parent);
        LazyDVBA009PacketList rawPackets =
            new LazyDVBA009PacketList(this, pesIterator, streamID);
        // The list must exist before the builder is created, because the builder receives this
        // list object and adds nodes to it as the thread runs.
        children = new ArrayList<>();
        Thread t =
            new LazyPacketTreeBuilder(this, rawPackets, children,
                                      model, "scanning as PES") {
                  @Override
                  protected void outOfMemoryCallback() {
                      super.outOfMemoryCallback();
                      // Records that the background scan stopped early for lack of memory, so the
                      // children hold only part of the stream.
                      DVBA009Sequence.this.truncated = true;
                  }
              };
        t.start();
    }

    public long getLength() {
        return 0;
    }
    
    public Component getReadout() {
        return scrolledText("blah");
    }
    
    public String treeLabel() {
        return "DVB A009 sequence";
    }
}
