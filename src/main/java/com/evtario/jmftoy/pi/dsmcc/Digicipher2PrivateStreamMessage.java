/*
 * Interprets a DigiCipher II private stream message whose payload carries one DSM-CC message. The
 * constructor decodes the outer fields and parses the payload as a DSMCCMessage, which becomes the
 * first child. Any payload bytes past that message become a second "extra junk" child.
 * scanForErrors checks size, a reserved bit and the CRC against the same decoder buffer.
 */
package com.evtario.jmftoy.pi.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.analysis.DiagnosticsPanel;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.dsmcc.Digicipher2PrivateStreamMessageDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketDecodable;
import com.evtario.jmftoy.pi.UnknownPSI;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.tree.TreeNode;

public class Digicipher2PrivateStreamMessage extends ParentPacketDecodable<Digicipher2PrivateStreamMessageDecoder>
        implements PacketInterpreter.SelfDiagnosing, PacketInterpreter.Numbered {

    /**
     * A DecodeException from parsing this message is not caught, so the whole constructor fails
     * with it.
     */
    public final DSMCCMessage subMsg ; // we might have a complete dsmcc message here
    /**
     * Sequence number supplied by the caller; used as getIndex and as the index on every
     * diagnostic.
     */
    long packetIndex;
    
    public Digicipher2PrivateStreamMessage(TreeNode parent, ByteSequence buffer, long packetIndex) throws DecodeException {
        super(parent, new Digicipher2PrivateStreamMessageDecoder(buffer));
        this.packetIndex = packetIndex;
        final ByteSequence payload = dec.getPayloadBuffer();
        subMsg = new DSMCCMessage(this, payload, 0L);
        children = new ArrayList<>(2);
        children.add(subMsg);
        // Leftover bytes start at the sub-message's length within the payload and get index 1,
        // after the sub-message's 0.
        if(payload.hasByteAt(subMsg.getLength()))
            children.add(new BogusPacket("extra junk", this, new ShiftedSequence(payload, subMsg.getLength()), 1l));
    }

    public static final String DESCRIPTION = "DCII private stream";
    
    public long getIndex() {
        return packetIndex;
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("DCII private stream\n===\n");
        msg.append(
                report(dec,"address type") +
                report(dec,"message length") +
                "address : <"+HexDump.hexDump(dec.getAddress())+">\n"+
                  
                report(dec,"frames extension flag") +
                report(dec,"segmentation overlay included") +
                report(dec,"message preamble included") +
                report(dec,"message type version") 
        );
        UnknownPSI.reportCRC(msg, dec.getCRC(), dec.buffer);
        msg.append("\n");
        return scrolledTextWithHex(msg, dec.buffer);
    } 

    /**
     * Three independent checks, each reporting to the sink on its own. A 1030-byte buffer is
     * reported as "1030 > 1024"; bit 8 of the decoded bytes must be clear; the CRC is checked over
     * the full buffer.
     */
    public void scanForErrors(DiagnosticSink sink) throws IOException {
        long bLen = dec.buffer.getLength();
        if(bLen > 1024)
            sink.diagnostic(new DiagnosticSink.ErrorDiagnostic("Maximum DC2 private message size is 1024", bLen+" > "+(1024), packetIndex));
        if (dec.bit(8)) sink.diagnostic(new DiagnosticSink.ErrorDiagnostic("bit 8 of DC2 private message must be zero", packetIndex));
        DiagnosticsPanel.complainIfBadCRC(sink, dec.buffer, packetIndex);
    }

    public String treeLabel() {
        return DESCRIPTION;
    }


}
