/*
 * Splits the payload of one subtitle PES packet into segment nodes for the tree. parseSegmentsList
 * reads segments for as long as each begins with the 0x0f sync byte. Each segment becomes a child
 * through parse, and the end of the data is then checked for the single 0xff end marker. Problems
 * are added as extra children (BogusPacket or ExceptionNode) instead of being thrown, so one bad
 * packet still shows what was decoded before the problem.
 */
package com.evtario.jmftoy.pi.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.dvb.BaseSubtitlingSegmentDecoder;
import com.evtario.jmftoy.decoders.dvb.SubtitleSegmentListDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketDecodable;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

public class SubtitleSegmentList
    extends ParentPacketDecodable<SubtitleSegmentListDecoder>
    implements PacketInterpreter.Numbered
{
    public static final String DESCRIPTION =
        "subtitle segment list";
    /**
     * Index of the PES packet this list came from, returned by getIndex.
     */
    public final long packetIndex;
    
    public SubtitleSegmentList(TreeNode parent,
                               ByteSequence buffer,
                               long packetIndex)
        throws DecodeException
    {
        super(parent, new SubtitleSegmentListDecoder(buffer));
        this.packetIndex = packetIndex;
        children = parseSegmentsList(this, dec.getSegmentBuffer());
    }

    /**
     * Example: a buffer with one 10-byte segment starting 0x0f, followed by 0xff. The loop adds
     * that segment and moves the cursor to 10. The byte there is not 0x0f, so the loop stops.
     * Exactly one byte remains and it is 0xff, so nothing else is added. Without the 0xff, the
     * result would gain a "missing final" BogusPacket. Two or more leftover bytes, or one byte
     * other than 0xff, add a BogusPacket at the cursor. Any such node takes the next child number
     * after the last segment.
     */
    public static List<Numbered> parseSegmentsList(TreeNode parent,
                                                   ByteSequence segmentsBuffer)
    {
        List<Numbered> rval = new ArrayList<Numbered>();

        long cursor = 0;
        int childCount = 0;
        try {
            while (segmentsBuffer.hasByteAt(cursor) &&
                   ((byte) 0x0f) == segmentsBuffer.getByte(cursor)) {
                Numbered pi =
                    parse(parent,
                          new ShiftedSequence(segmentsBuffer, cursor),
                          childCount++);
                cursor += pi.getLength();
                rval.add(pi);
            }
            // More than one leftover byte counts as garbage even if the first of them is 0xff.
            if (segmentsBuffer.hasByteAt(cursor)) {
                if (segmentsBuffer.hasByteAt(cursor + 1)) {
                    rval.add(new BogusPacket("garbage after subtitling_segment() list",
                                             parent,
                                             new ShiftedSequence(segmentsBuffer,
                                                                 cursor),
                                             childCount));
                } else {
                    if (0xff != segmentsBuffer.getUnsignedByte(cursor)) {
                        rval.add(new BogusPacket("subtitling_segment() list did not end with 0xff end_of_PES_data_field_marker (was " +
                                                 segmentsBuffer.getUnsignedByte(cursor) + ")",
                                                  parent,
                                                  new ShiftedSequence(segmentsBuffer,
                                                                      cursor),
                                                  childCount));
                    }
                }
            } else {
                rval.add(new BogusPacket("missing final 0xff end_of_PES_data_field_marker",
                                         parent,
                                         new ShiftedSequence(segmentsBuffer,
                                                             cursor),
                                         childCount));
            }
        } catch (IOException e) {
            rval.add(new ExceptionNode(parent, childCount, e,
                                       new ShiftedSequence(segmentsBuffer,
                                                           cursor)));
        }
        return rval;
    }

    /**
     * Every segment whose header decodes becomes an UnknownSubtitlingSegment, whatever its type
     * code.
     */
    public static Numbered parse(TreeNode parent,
                                 ByteSequence buffer,
                                 int packetIndex)
    {
        try {
            // decoding the segment header first turns a bad one into an ExceptionNode
            new BaseSubtitlingSegmentDecoder(buffer).getSegmentType();
            return new UnknownSubtitlingSegment(parent, buffer, packetIndex);
        } catch (DecodeException e) {
            return new ExceptionNode(parent, packetIndex, e, buffer);
        }
    }

    public long getIndex() {
        return packetIndex;
    }

    /**
     * Each subtitling segment child is described by the name of its type. Any other child, such as
     * a bogus or exception node, shows only its class name in angle brackets.
     */
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("subtitle segment list\n===\n");
        for (Object o : children) {
            if (o instanceof BaseSubtitlingSegment) {
                BaseSubtitlingSegment<?> bss = (BaseSubtitlingSegment)o;
                msg.append(bss.getSegmentTypeExplanation() + "\n");
            } else {
                msg.append("<" + o.getClass().getName() + ">\n");
            }
        }
        return scrolledTextWithHex(msg, dec.buffer);
    }
    
    public String treeLabel() {
        // The count covers every child, including bogus and exception nodes.
        return DESCRIPTION + " [" + children.size() + "]";
    }

}
