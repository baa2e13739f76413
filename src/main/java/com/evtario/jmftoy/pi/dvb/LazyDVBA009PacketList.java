/*
 * A list that is filled lazily from a DVBA009Iterator, so each subtitle segment list is decoded
 * only when the list reaches it.
 */
package com.evtario.jmftoy.pi.dvb;

import com.evtario.jmftoy.LazyListFromIterator;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.util.Iterator;

import javax.swing.tree.TreeNode;

public class LazyDVBA009PacketList
    extends LazyListFromIterator<PacketInterpreter.Numbered>
{

    public LazyDVBA009PacketList(TreeNode parent,
                                 Iterator<PacketInterpreter.Numbered> pesIterator,
                                 int streamID)
    {
        super(new DVBA009Iterator(parent, pesIterator, streamID));
    }

}
