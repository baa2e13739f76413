/*
 * Interprets an LSC resume packet, whose report adds a start NPT and a scale numerator and
 * denominator to the common header, with a hex dump beneath it in the readout.
 */
package com.evtario.jmftoy.pi.lsc;

import com.evtario.jmftoy.decoders.lsc.LSCResumeDecoder;
import com.evtario.jmftoy.pi.CommonPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class LSCResume extends LSCPacket<LSCResumeDecoder> {
    public static final String DESCRIPTION = "LSC resume";
    
    public LSCResume(TreeNode parent, LSCResumeDecoder lscResumeDecoder, long index) {
        super(parent, lscResumeDecoder, index);
    }
    
    @Override
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append("LSC resume\n===\n");
        
        msg.append(nestedReport());
        
        return CommonPacketInterpreter.scrolledTextWithHex(msg, dec.buffer);
    }

    @Override
    public String nestedReport() {
        // Unlike the scale fields, the start NPT is formatted by interpretNPT so its now and end
        // sentinels read as words.
        return shortReport(dec) +
                "start NPT : " + interpretNPT(dec.getStartNPT()) + "\n" +
                report(dec, "scale num" ) +
                report(dec, "scale denom");
    }
    @Override
    public String treeLabel() {
        return DESCRIPTION;
    }
}
