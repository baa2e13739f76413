/*
 * Presents a decoded sequence display extension as a tree node. The constructor hands the byte
 * buffer to SequenceDisplayExtensionDecoder, and getReadout asks that decoder for each field by
 * name through report, then shows the text beside a hex view of the same buffer. The three colour
 * fields are listed only when the colour description flag is set.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.video.SequenceDisplayExtensionDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class SequenceDisplayExtension extends VideoPacket {
    protected SequenceDisplayExtensionDecoder decoder;

    public SequenceDisplayExtension(TreeNode parent, ByteSequence buffer) 
        throws DecodeException {
        super(parent);
        // A DecodeException from the decoder passes straight out of the constructor, so no node is
        // built for a buffer the decoder rejects.
        decoder = new SequenceDisplayExtensionDecoder(buffer);
    }
    
    public Component getReadout() {
        StringBuffer msg = new StringBuffer();
        msg.append(Messages.getString("SequenceDisplayExtension.0") + "\n" //$NON-NLS-1$
                + "==" + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                + report(decoder, "Video format") //$NON-NLS-1$
                + report(decoder, "Colour description") //$NON-NLS-1$
                + "");                //$NON-NLS-1$
        // getColourDescription can throw DecodeException; its message then takes the place of the
        // colour fields, and the display sizes are still reported after it.
        try {
            if (decoder.getColourDescription()) {
                msg.append(report(decoder, "Colour primaries") //$NON-NLS-1$
                        + report(decoder, "Transfer characteristics") //$NON-NLS-1$
                        + report(decoder, "Matrix coefficients")); //$NON-NLS-1$
            }
            
        } catch (DecodeException e) {
            msg.append(e.getLocalizedMessage());
        }
        msg.append(report(decoder, "Display horizontal size") //$NON-NLS-1$
                + report(decoder, "Display vertical size"));     //$NON-NLS-1$
        return scrolledTextWithHex(msg, decoder.buffer);
    }

    public String treeLabel() {
        return "sequence display extension"; //$NON-NLS-1$
    }

    public long getLength() {
        return getBuffer().getLength();
    }

    protected ByteSequence getBuffer() {
        return decoder.buffer;
    }

}
