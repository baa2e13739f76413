/*
 * Builds the tree node and text readout for a DSM-CC adaptation header that carries an open stream
 * fragmentation descriptor. The constructor wraps the buffer in the matching decoder and passes it
 * to the superclass, which holds it as dec. The readout then lists the shared header fields, the
 * descriptor's own fields and its block number bitmap.
 */
package com.evtario.jmftoy.pi.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.dsmcc.OpenStreamFragmentationDescriptorDecoder;

import java.awt.Component;
import java.io.IOException;

import javax.swing.tree.TreeNode;

public class OpenStreamFragmentationDescriptor
    extends DSMCCAdaptationHeader<OpenStreamFragmentationDescriptorDecoder> {

    public OpenStreamFragmentationDescriptor(TreeNode parent,
                                             ByteSequence buffer)
    {
        super(parent, new OpenStreamFragmentationDescriptorDecoder(buffer));
    }
    
    @Override
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        
        msg.append("DSMCC adaptation header\n===\n");
        msg.append(baseReport());
        msg.append(report(dec, "descriptor tag") +
                   report(dec, "descriptor length") +
                   report(dec, "number of blocks"));
        // The bitmap is the only field here read inside a try block. If reading it throws
        // IOException, the stack trace text is put into the readout, so the panel still shows the
        // fields before it.
        try {
            msg.append("block number bitmap : " +
                       Util.bitString(dec.getBlockNumberBitmap()) +
                       "\n");
        } catch (IOException e) {
            msg.append(ExceptionPanel.stringStackTrace(e));
        }
        
        // Shows the report next to a hex dump of the decoder's buffer.
        return scrolledTextWithHex(msg, ((OpenStreamFragmentationDescriptorDecoder) dec).buffer);
    }
}
