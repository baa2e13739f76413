/*
 * Decodes one caption channel packet and cuts its payload into a run of ServiceBlock children,
 * placed one after another. The constructor moves a cursor through the payload by each child's
 * length. A block that fails to decode becomes an ExceptionNode, and any other failure adds a
 * single ExceptionNode that covers the whole packet. getReadout combines the header fields, the
 * block data in hex, the transport packet number and PTS looked up from the buffer, and each
 * service block's short report. The two interpretDTVCCCodes methods gather the blocks' decoded
 * caption content, either as text or as a list of items for CaptionStyledDocument. The static
 * helpers format raw bytes as run-length hex or as characters.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.video.CaptionChannelPacketDecoder;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

public class CaptionChannelPacket extends ParentPacketInterpreter {
    public static final String DESCRIPTION = "caption_channel_packet";

    CaptionChannelPacketDecoder dec;

    public CaptionChannelPacket(TreeNode parent, ByteSequence buffer) {
        super(parent);
        dec = new CaptionChannelPacketDecoder(buffer);

        children = new ArrayList<PacketInterpreter>();

        // Holds the byte offset into the payload where the next service block begins.
        long cursor = 0;

        try {
            ByteSequence payload = dec.getPacketData();

            // The loop ends once no byte remains at the cursor. It depends on every child
            // reporting a positive length, because the cursor only moves forward by
            // pkt.getLength().
            while (payload.hasByteAt(cursor)) {
                // b2 is built from the payload and the cursor, so each block is decoded starting
                // at its own offset.
                ShiftedSequence b2 = new ShiftedSequence(payload, cursor);

                PacketInterpreter pkt; // a ServiceBlock or an ExceptionNode

                try {
                    pkt = new ServiceBlock(this, b2);
                } catch (DecodeException e) {
                    // The failure is recorded against the remaining bytes and the loop keeps
                    // going, so blocks decoded earlier stay in the tree.
                    pkt = new ExceptionNode(this,
                                            0,
                                            e,
                                            b2
                    );
                }

                children.add(pkt);
                cursor += pkt.getLength();
            }
        } catch (Exception e) {
            // Any other exception, including one thrown while fetching the payload, adds one node
            // spanning the whole packet buffer after the children already added.
            children.add(new ExceptionNode(this, 0, e, dec.buffer));
        }
    }

    @Override
    public long getLength() {
        return dec.getLength();
    }

    @Override
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("caption_channel_packet\n===\n" + report(dec, "sequence number") + report(dec, "packet size code"));

        msg.append("\nblock_data=\n" + HexDump.hexDump(dec.getBlockData()) + "\n");

        try {
            // Lookup failures are written into the report as stack traces, so the readout is still
            // built.
            Long transportPacketIndex = MPEGTransportPacket.lookupPacketNumber(dec.buffer);
            msg.append("transport packet #" + transportPacketIndex + "\n");
        } catch (IOException e) {
            msg.append(ExceptionPanel.stringStackTrace(e));
        }

        try {
            TimeStamp PTS = ElementaryPacketDecoder.DTSSubsequence.lookupPTS(dec.buffer);
            msg.append("PTS = " + PTS + "\n");
        } catch (IOException e) {
            msg.append(ExceptionPanel.stringStackTrace(e));
        }

        for (Object child : children) {
            if (child instanceof ServiceBlock) {
                ServiceBlock serviceBlock = (ServiceBlock) child;
                msg.append("{\n" + Util.indent("    ", serviceBlock.shortReport()) + "}\n");
            }
        }

        return scrolledTextWithHex(msg, dec.buffer);
    }

    /**
     * Each service block becomes one line of text. A block that throws IOException is replaced by
     * its stack trace text.
     */
    public StringBuilder interpretDTVCCCodes() {
        StringBuilder rval = new StringBuilder();

        for (Object child : children) {
            if (child instanceof ServiceBlock) {
                ServiceBlock serviceBlock = (ServiceBlock) child;

                try {
                    rval.append(serviceBlock.interpretDTVCCCodes() + "\n");
                } catch (IOException e) {
                    rval.append(ExceptionPanel.stringStackTrace(e));
                    continue;
                }
            }
        }

        return rval;
    }

    /**
     * Each service block's items are followed by a null, which CaptionStyledDocument writes as a
     * newline. When a block throws IOException, the exception itself is added in place of the
     * items, with no null after it.
     */
    public List<Object> interpretDTVCCCodes2() {
        List<Object> rval = new ArrayList<Object>();

        for (Object child : children) {
            if (child instanceof ServiceBlock) {
                ServiceBlock serviceBlock = (ServiceBlock) child;

                try {
                    rval.addAll(serviceBlock.interpretDTVCCCodes2());
                    rval.add(null);
                } catch (IOException e) {
                    rval.add(e);
                    continue;
                }
            }
        }

        return rval;
    }

    @SuppressWarnings("unused")
    private void reportCaptionChannelPacket(byte[] buffer, int nBytes, Long transportPacketIndex, TimeStamp PTS) {
        StringBuilder log = new StringBuilder();

        // caption_channel_packet_data()
        int seq = (0x3 & (buffer[0] >> 6));
        int packetSizeCode = buffer[0] & 0x3f;
        // A code of 0 stands for 128 bytes and any other code for twice its value, so 3 gives 6
        // bytes and 0x3f gives 126.
        int pds = (packetSizeCode == 0) ? 128 : (packetSizeCode * 2);

        StringBuilder finale = new StringBuilder();

        if (null != transportPacketIndex || null != PTS) {
            if (null != transportPacketIndex)
                finale.append("transport packet #" + transportPacketIndex + "; ");
            if (null != PTS)
                finale.append("PTS = " + PTS + "; ");
            finale.append("\n");
        }
        finale.append("seq=" + seq + "; packet_size_code=" + packetSizeCode + "\n");

        // service_block()
        {
            // In the service block header byte, the low 5 bits give the block size and the top 3
            // bits the service number. For example, 0x42 is service 2 with size 2, and service
            // number 7 means the next byte's low 6 bits hold the extended service number.
            int blockSize = 0x1f & buffer[1];
            int serviceNumber = 0x7 & (buffer[1] >> 5);

            finale.append("block_size=" + blockSize + "; service_number=" + serviceNumber);

            if (serviceNumber == 7) {
                int extendedServiceNumber = 0x3f & (buffer[2]);

                finale.append("; extended_service_number=" + extendedServiceNumber);
            }
            finale.append("\n");

            hex2String(finale, buffer, 0, pds);
            finale.append("\t\t");
            characterVersion(finale, buffer, 0, pds);
            finale.append("\n");
        }

        log.append(finale.toString());

        // Any bytes past the declared packet size are listed as hex on a separate line.
        if (pds < nBytes) {
            StringBuilder finale1 = new StringBuilder();

            hex2String(finale1, buffer, pds, nBytes - pds);
            finale1.append("\n");

            log.append(finale1.toString());
        }

        log.append("\n");
    }

    public static void characterVersion(StringBuilder finale, byte[] buffer, int offset, int count) {
        finale.append("\"");
        for (int i = 0; i < count; i++)
            finale.append((char) buffer[i + offset]);
        finale.append("\"");
    }

    /**
     * Writes a run of equal bytes once, followed by its count. The bytes 00 00 00 41 produce "
     * 00*3 41".
     */
    public static void hex2String(StringBuilder builder, byte[] buffer, int off, int count) {
        int previous = -1;
        int repeated = 0;

        for (int i = 0; i < count; i++) {
            if (buffer[i + off] == previous) {
                repeated++;
                continue;
            }

            if (repeated > 1)
                builder.append("*" + repeated);

            // Masking with 0xff prints the byte as unsigned hex, so -1 is shown as ff.
            builder.append(" " + Util.hex((buffer[i + off]) & 0xff, 2));

            previous = buffer[i + off];
            repeated = 1;
        }

        if (repeated > 1)
            builder.append("*" + repeated);
    }

    @Override
    public String treeLabel() {
        return DESCRIPTION;
    }
}
