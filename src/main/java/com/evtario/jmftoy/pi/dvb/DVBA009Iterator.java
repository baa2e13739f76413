/*
 * Turns a stream of numbered packets into subtitle segment lists for one PES stream ID, one item
 * for each matching PES packet. nextPacketInStream pulls from the base iterator, discarding
 * anything that is not a PES packet or has a different stream ID. manufactureForCache then decodes
 * the payload of each match. The base iterator is consumed as this one advances, so it should not
 * be shared with another reader.
 */
package com.evtario.jmftoy.pi.dvb;

import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.util.Iterator;

import javax.swing.tree.TreeNode;

public class DVBA009Iterator
    extends CachingIterator<PacketInterpreter.Numbered>
{

    protected final TreeNode parent;
    protected final Iterator<PacketInterpreter.Numbered> base;
    protected final int streamID;
    /**
     * Number of matching packets produced so far. It becomes the index of the next item.
     */
    protected long count = 0;

    public DVBA009Iterator(TreeNode parent,
                           Iterator<PacketInterpreter.Numbered> pesIterator,
                           int streamID)
    {
        this.parent = parent;
        this.base = pesIterator;
        this.streamID = streamID;
    }

    /**
     * Returns null once the base iterator runs dry. The index is taken before decoding, so a
     * payload that fails to decode still uses up its number and shows as a BogusPacket at that
     * position.
     */
    @Override
    protected PacketInterpreter.Numbered manufactureForCache() {
        PESPacket pes = nextPacketInStream();
        if (null == pes) return null;
        long idx = count++;
        try {
            return new SubtitleSegmentList(parent, pes.getPayloadBuffer(), idx);
        } catch (DecodeException e) {
            return new BogusPacket(e.getMessage(),
                                   parent, pes.getPayloadBuffer(), idx);
        }
    }

    protected PESPacket nextPacketInStream() {
        while (base.hasNext()) {
            PacketInterpreter.Numbered pi = base.next();
            if (!(pi instanceof PESPacket)) continue;
            PESPacket pes = (PESPacket)pi;
            if (streamID == pes.getStreamID()) return pes;
        }
        return null;
    }

}
