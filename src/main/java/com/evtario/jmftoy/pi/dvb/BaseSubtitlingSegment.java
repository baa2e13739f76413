/*
 * Base class for leaf tree nodes that each represent one DVB subtitling segment. Subclasses supply
 * a decoder and the segment's position in its list. This class answers for length, index, the
 * common header report and a readable name for the segment type. The static type table is also
 * used on its own to describe segment type codes.
 */
package com.evtario.jmftoy.pi.dvb;

import com.evtario.jmftoy.decoders.dvb.BaseSubtitlingSegmentDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;

import javax.swing.tree.TreeNode;

public abstract class BaseSubtitlingSegment<D extends BaseSubtitlingSegmentDecoder>
    extends LeafPacketInterpreter
    implements PacketInterpreter.Numbered {

    /**
     * Holds the segment bytes. Length and every report line are read from it.
     */
    D dec;
    /**
     * Position of this segment within its enclosing list, returned by getIndex.
     */
    public final long packetIndex;

    public BaseSubtitlingSegment(TreeNode parent, long packetIndex, D dec) {
        super(parent);
        this.packetIndex = packetIndex;
        this.dec = dec;
    }

    public long getLength() {
        return dec.getLength();
    }

    public long getIndex() {
        return packetIndex;
    }

    /**
     * Reports the three header fields that every segment shares, so subclasses can append their
     * own fields after them.
     */
    public String baseReport() {
        return
            report(dec, "segment type") +
            report(dec, "page id") +
            report(dec, "segment length");
    }

    public String getSegmentTypeExplanation() {
        return interpretSegmentType(dec.getSegmentType());
    }
    
    /**
     * Maps a segment_type byte to its name. Codes with no name of their own fall into one of two
     * ranges, and the number is printed in decimal: 0x85 gives "private data (133)", while 0x20 or
     * 0xf0 gives "reserved (32)" or "reserved (240)".
     */
    public static String interpretSegmentType(int segmentType) {
        switch (segmentType) {
        case 0x10:
            return "page composition segment";
        case 0x11:
            return "region composition segment";
        case 0x12:
            return "CLUT definition segment";
        case 0x13:
            return "object data segment";
        case 0x14:
            return "display definition segment";
        case 0x80:
            return "end of display set segment";
        case 0xff:
            return "stuffing";
        default:
            if (0x81 <= segmentType && segmentType <= 0xef)
                return "private data (" + segmentType + ")";
            return "reserved (" + segmentType + ")";
        }
    }

}
