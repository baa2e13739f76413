/*
 * Turns one H.264 slice NAL unit (types 1 and 5, which NALUnit.parse sends here) into a tree node.
 * The constructor decodes the NAL header, parses a SliceHeader and records it in the shared
 * LazyNALPacketList.State. It then builds a SliceData child from the bits that follow the header.
 * Decode errors met after the header are kept in boom and shown in the readout instead of being
 * thrown. The tree label and the slice-type string read the first child, which is a SliceHeader
 * only when header parsing succeeded.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.NALUnitDecoder;
import com.evtario.jmftoy.decoders.h264.VBDecodeException;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.tree.TreeNode;

public class NALSlice extends NALUnitDecodable<NALUnitDecoder> {
    public static final String DESCRIPTION = "slice layer without partitioning";

    public static final int UNIT_TYPE = 1;

    /**
     * Error caught while parsing the header or slice data; null when none was caught, otherwise
     * its message is appended to the readout.
     */
    private DecodeException boom = null;

    public SliceHeader sliceHeader;

    public NALSlice(TreeNode parent, ByteSequence buffer, LazyNALPacketList.State state) throws DecodeException {
        super(parent,new NALUnitDecoder(buffer));

        // Created before the try because both the success path and the VBDecodeException path add
        // children.
        children = new ArrayList<PacketInterpreter>();
        ByteSequence payload = dec.payload;

        try {
            sliceHeader = new SliceHeader(this,payload,state,dec.getNalUnitType(),dec.getNalRefIdc());
            // The header is recorded in the state before SliceData is built with that same state
            // object.
            state.parse(sliceHeader.dec);
            children.add(sliceHeader);
            // Bits of the header's last byte that the header did not consume. For example, a
            // 4-byte header whose afterLastBit is 29 gives 32-29 = 3, so the payload is shifted by
            // 3 bytes rather than 4, and SliceData gets the partly used byte together with the
            // 3-bit offset. With bitShift 0 it starts right after the header.
            int bitShift = (int)(sliceHeader.getLength()*8 - sliceHeader.dec.afterLastBit);
            payload = new ShiftedSequence(payload,sliceHeader.getLength()-(bitShift>0?1:0));
            children.add(new SliceData(this,payload,bitShift,state));
        } catch (VBDecodeException e) {
            boom = e;
            children.add(new BogusVariableBit(this,payload,e));
        } catch (DecodeException e) {
            boom = e;
        }
    }

    public static final int IDR_UNIT_TYPE = 5;

    /**
     * Shows the description, the basic NAL fields, and the transport packet number and PTS when
     * the buffer carries them. An IOException from either lookup is printed and that line is
     * skipped.
     */
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append(DESCRIPTION+"\n==\n"+UnknownNALUnit.basicNALParameters(dec));
        try {
            Long pktNum = MPEGTransportPacket.lookupPacketNumber(dec.buffer);
            if (pktNum != null) {
                msg.append("transport packet #" + pktNum + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Object _pts = dec.buffer.getProperty(0L, "PTS");

            if (_pts != null) {
                msg.append("PTS : "+_pts);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (boom != null) {
            msg.append("\n" + boom.getLocalizedMessage());
        }

        return scrolledTextWithDoubleHex(msg.toString());
    }

    /**
     * Label is "slice <type>/", then the header's slice type and " #" plus pic_order_cnt_lsb when
     * the header has poct0. With no parsed header it stays "slice 1/" or "slice 5/".
     */
    public String treeLabel() {

        StringBuffer rval = new StringBuffer();

        rval.append("slice "+dec.getNalUnitType()+"/");


        if (children.size() > 0) {
            PacketInterpreter pkt = children.get(0);

            if (pkt instanceof SliceHeader) {
                SliceHeader sh = (SliceHeader)pkt;

                rval.append(" " + sh.sliceTypeString());

                if (sh.dec.poct0 != null) {
                    rval.append(" #" + sh.dec.poct0.picOrderCntLsb);
                }
            }
        }

        return rval.toString();
    }

    public boolean isIDR() {
        return dec.getNalUnitType() == IDR_UNIT_TYPE;
    }

    /**
     * Returns "." when nothing was parsed and "?" when the first child is not a header (the
     * BogusVariableBit case). IDR slices get their type wrapped in brackets.
     */
    public String sliceTypeString() {
        if (children.isEmpty()) {
            return ".";
        } else {
            PacketInterpreter pkt = children.get(0);
            if (pkt instanceof SliceHeader) {
                SliceHeader sh = (SliceHeader)pkt;
                if (isIDR()) {
                    return "["+sh.sliceTypeString()+"]";
                } else {
                    return sh.sliceTypeString();
                }
            } else {
                return "?";
            }
        }
    }
}
