/*
 * Renders a sequence header as a tree node whose readout lists the fields decoded by
 * SequenceHeaderDecoder next to a hex view of the header bytes. Most fields go through report by
 * name. The frame rate code is printed raw and then through
 * SequenceHeaderDecoder.interpretFrameRate, with the closing parenthesis added here. The hex view
 * also receives boundaries built from a fixed list of widths.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.video.SequenceHeaderDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class SequenceHeader extends VideoPacket {
    public SequenceHeaderDecoder decoder;
    public SequenceHeader(TreeNode parent, ByteSequence buffer) 
        throws DecodeException {
        super(parent);
        decoder = new SequenceHeaderDecoder(buffer);
    }
    
    /**
     * Besides the text, the hex view gets HexTextPane.sums of eleven fixed widths totalling 95, so
     * that list has to be edited together with any change to the decoded layout.
     */
    public Component getReadout() {
        // Read once because it feeds both the raw number and its interpretation.
        int frameRateCode = decoder.getFrameRateCode();
        String msg = Messages.getString("SequenceHeader.0") + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                        + "==" + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                        + report(decoder, "Horizontal size value") //$NON-NLS-1$
                        + report(decoder, "Vertical size value") //$NON-NLS-1$
                        + report(decoder, "Aspect ratio information") //$NON-NLS-1$
                        + Messages.getString("SequenceHeader.7") + frameRateCode  //$NON-NLS-1$
                        + Messages.getString("SequenceHeader.8") //$NON-NLS-1$
                        + SequenceHeaderDecoder.interpretFrameRate(frameRateCode) 
                        + ")" + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                        + report(decoder, "Bit rate value") //$NON-NLS-1$
                        + report(decoder, "VBV buffer size value") //$NON-NLS-1$
                        + report(decoder, "Constrained parameters flag")
                        + report(decoder, "Load intra quantiser matrix")
                        + report(decoder, "Load non intra quantiser matrix")
                        ;
        
        // partitions: 24, 8, 12, 12, 4, 4, 18, 1, 10, 1, 1
        return scrolledTextWithHex(msg, getBuffer(),
                        HexTextPane.sums(24, 8, 12, 12, 4, 4, 18, 1, 10, 1, 1));
    }

    public String treeLabel() {
        return "sequence header [" + getBuffer().getLength() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public long getLength() {
        return getBuffer().getLength();
    }

    protected ByteSequence getBuffer() {
        return decoder.buffer;
    }

}
