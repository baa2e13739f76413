/*
 * Interprets a DSM-CC download info response. The constructor asks the decoder for the
 * compatibility descriptors and adds either a CompatibilityDescriptors child or, if the decoder
 * returns null, a bogus node over the descriptor bytes. The readout depends on that same outcome
 * through the compat field.
 */
package com.evtario.jmftoy.pi.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.dsmcc.CompatibilityDescriptorsDecoder;
import com.evtario.jmftoy.decoders.dsmcc.DownloadInfoResponseDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.tree.TreeNode;

public class DownloadInfoResponse extends ParentPacketInterpreter {

    public DownloadInfoResponseDecoder dec;
    public final static String DESCRIPTION = "download info response";
    
    /**
     * Null exactly when the compatibility descriptors failed to decode.
     */
    CompatibilityDescriptors compat;
    
    public DownloadInfoResponse(TreeNode parent, ByteSequence buffer) throws DecodeException {
        super(parent);
        this.dec = new DownloadInfoResponseDecoder(buffer);
        final CompatibilityDescriptorsDecoder x = dec.getCompatibilityDescriptor();
        this.children = new ArrayList<>();
        if(null == x) {
            compat = null;
            children.add(new BogusPacket("compatibility descriptors are corrupt", this, dec.getCompatibilityDescriptorBuffer(), -1L));
        } else {
            compat = new CompatibilityDescriptors(this, x);
            children.add(compat);
        }
    }

    public long getLength() {
        return dec.buffer.getLength();
    }

    public Component getReadout() {
        final StringBuffer msg = new StringBuffer();
        msg.append("download info response\n===\n");
        msg.append(
                report(dec, "download id")+
                report(dec, "block size")+
                
                report(dec, "window size")+
                report(dec, "ack period")+
                report(dec, "t c download window")+
                
                report(dec, "t c download scenario")
        );
        // When the descriptors are missing, the readout shows a marker line and leaves out the
        // module count.
        if(null == compat) msg.append("*BOOM*\n");
        else {
            // The descriptors' short report is shown indented by two spaces inside braces.
            msg.append("{\n"+Util.indent("  ", compat.shortReport())+"}\n");
            msg.append(report(dec, "number of modules"));
        }
        return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel() {
        return DESCRIPTION;
    }


}
