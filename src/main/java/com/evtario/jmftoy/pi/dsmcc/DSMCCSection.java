/*
 * Interprets one DSM-CC section. The section decoder provides the table fields, the CRC and the
 * message bytes. From the message bytes the constructor builds a DSMCCMessageHeader and, if bytes
 * remain after it, a message body chosen from the header's message id. The header and body become
 * this node's children in that order.
 */
package com.evtario.jmftoy.pi.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.dsmcc.DSMCCSectionDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.UnknownPSI;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.tree.TreeNode;

public class DSMCCSection extends ParentPacketInterpreter implements PacketInterpreter.Numbered {

    public final DSMCCSectionDecoder dec;
    private static final String DESCRIPTION = "DSMCC_section";
    public DSMCCMessageHeader header;
    public PacketInterpreter messageBody;
    /**
     * Position of this section in its containing sequence, returned by getIndex.
     */
    public final long index;
    
    public DSMCCSection(TreeNode parent, ByteSequence buffer, long index) throws DecodeException {
        super(parent);
        dec = new DSMCCSectionDecoder(buffer);
        this.index = index;
        children = new ArrayList<>();
        final ByteSequence subBuf = dec.getMessageBuffer();
        try {
            header = parseDSMCCMessage(this, dec.getTableID(), subBuf);
            children.add(header);
            // The body starts right after the header, so a header that fills the whole message
            // buffer leaves no body child.
            if(subBuf.hasByteAt(header.getLength())) {
                final ShiftedSequence subBuffer = new ShiftedSequence(subBuf, header.getLength());
                messageBody = DSMCCMessageHeader.parseMessageBody(header.dec.getMessageId(), subBuffer, this);
                children.add(messageBody);
            }
        } catch(DecodeException e) {
            children.add(new BogusPacket(e.getLocalizedMessage(), this, subBuf, -1L));
        }
    }

    /**
     * tableID is accepted but not consulted; every table id produces a plain DSMCCMessageHeader.
     */
    public static DSMCCMessageHeader parseDSMCCMessage(DSMCCSection parent, int tableID, ByteSequence subBuffer) throws DecodeException {
        return new DSMCCMessageHeader(parent, subBuffer);
    }

    public long getLength() {
        return dec.buffer.getLength();
    }

    public Component getReadout() {
        final StringBuffer msg = new StringBuffer();
        msg.append("DSMCC_section\n===\n");
        msg.append(
                report(dec,"table id")+
                report(dec,"section syntax indicator")+
                report(dec,"private indicator")+
                report(dec,"dsmcc section length")+

                report(dec, "table id extension")+
                report(dec,"version number")+
                report(dec,"current next indicator")+
                report(dec,"section number")+
                report(dec,"last section number")
        );
        UnknownPSI.reportCRC(msg, dec.getCRC(), dec.buffer);
        return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel() {
        return DESCRIPTION + "." + getTableType();
    }
    
    /**
     * Table id in decimal, so a table id of 0x3C labels the node "DSMCC_section.60".
     */
    public String getTableType() {
        return ""+dec.getTableID();
    }
    
    public long getIndex() {
        return index;
    }

    
}
