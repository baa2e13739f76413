/*
 * Shows a sequence scalable extension as a tree node. SequenceScalableExtensionDecoder parses the
 * buffer in the constructor, and getReadout reports only the scalable mode and layer ID beside a
 * hex view of that buffer.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.video.SequenceScalableExtensionDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class SequenceScalableExtension extends VideoPacket {
    public SequenceScalableExtensionDecoder decoder;
 
    public SequenceScalableExtension(TreeNode parent, ByteSequence buffer) throws DecodeException {
        super(parent);
        decoder = new SequenceScalableExtensionDecoder(buffer);
    }

    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append(Messages.getString("SequenceScalableExtension.0") + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                + "==" + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                + report(decoder, "Scalable mode") //$NON-NLS-1$
                + report(decoder, "Layer ID")); //$NON-NLS-1$
        return scrolledTextWithHex(msg, decoder.buffer);
    }

    /**
     * Length comes straight from the decoder's buffer, the same bytes the hex view shows.
     */
    public long getLength() {
        return decoder.buffer.getLength();
    }

    public String treeLabel() {
        return "sequence scalable extension"; //$NON-NLS-1$
    }
}
