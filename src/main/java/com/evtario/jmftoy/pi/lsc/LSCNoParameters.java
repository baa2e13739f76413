/*
 * Presents an LSC packet whose op code carries no fields beyond the common header, such as status,
 * reset or an unrecognised code. LSCPacket.parse chooses the label, and every view shows only the
 * shared header fields.
 */
package com.evtario.jmftoy.pi.lsc;

import com.evtario.jmftoy.decoders.lsc.LSCPacketDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class LSCNoParameters extends LSCPacket<LSCPacketDecoder> {
    public final String DESCRIPTION;
    
    public LSCNoParameters(TreeNode parent, LSCPacketDecoder lscPacketDecoder, long index, String label) {
        super(parent, lscPacketDecoder, index);
        // The label from parse, e.g. "reset", becomes "LSC reset", used as both the tree label and
        // the readout title.
        DESCRIPTION = "LSC " + label;
    }
    @Override
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append(DESCRIPTION + "\n===\n");
        
        msg.append(shortReport(dec));
        
        return scrolledTextWithHex(msg, dec.buffer);
    }

    @Override
    public String nestedReport() {
        return shortReport(dec);
    }
    
    @Override
    public String treeLabel() {
        return DESCRIPTION;
    }
}
