/*
 * A leaf node for any subtitling segment whose body is not decoded. It shows the segment's type
 * name and the three common header fields, with the remaining bytes visible only in the hex dump.
 */
package com.evtario.jmftoy.pi.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.dvb.BaseSubtitlingSegmentDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class UnknownSubtitlingSegment
    extends BaseSubtitlingSegment<BaseSubtitlingSegmentDecoder>
{
    public static final String DESCRIPTION =
        "unknown subtitling segment";

    public UnknownSubtitlingSegment(TreeNode parent, ByteSequence buffer,
                                    long packetIndex)
        throws DecodeException
    {
        super(parent, packetIndex, new BaseSubtitlingSegmentDecoder(buffer));
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();

        msg.append(getSegmentTypeExplanation() + "\n===\n");
        msg.append(baseReport());
        // Marks that fields after the common header are not decoded.
        msg.append(" ( remainder unparsed )\n");

        return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel() {
        // The tree label is the name of the segment type, for example "CLUT definition segment".
        return getSegmentTypeExplanation();
    }
}
