/*
 * Shows an MPEG picture coding extension as a tree node. The constructor decodes the given bytes
 * with PictureCodingExtensionDecoder, and a DecodeException there stops the node from being built.
 * getReadout lists the four f_code values, the picture structure with its interpretation and the
 * remaining flags, beside a hex view of the same buffer. treeLabel and getLength both take their
 * size from that buffer through getBuffer.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.video.PictureCodingExtensionDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class PictureCodingExtension extends VideoPacket {
    public PictureCodingExtensionDecoder decoder;
    public final static String DESCRIPTION = Messages.getString("PictureCodingExtension.0"); //$NON-NLS-1$

    public PictureCodingExtension(final TreeNode parent, final ByteSequence buffer)
    throws DecodeException
    {
        super(parent);
        // Decoding happens right away, so every later readout works from already-parsed fields.
        decoder = new PictureCodingExtensionDecoder(buffer);
    }

    public Component getReadout() {
        // The f_codes are shown as two pairs, (0,0),(0,1) then (1,0),(1,1), each pair joined by ",
        // " between localized labels. The other fields go through report, keyed by their display
        // names, except picture structure, which is printed with both its raw value and its
        // interpretation.
        final String msg = DESCRIPTION + "\n==\n" //$NON-NLS-1$
        + Messages.getString("PictureCodingExtension.4") //$NON-NLS-1$
        + Messages.getString("PictureCodingExtension.5") + decoder.getFCode(0, 0) //$NON-NLS-1$
        + ", " + decoder.getFCode(0, 1) //$NON-NLS-1$
        + Messages.getString("PictureCodingExtension.7") + decoder.getFCode(1, 0) //$NON-NLS-1$
        + ", " + decoder.getFCode(1, 1) + Messages.getString("PictureCodingExtension.9") + "\n"  //$NON-NLS-1$ //$NON-NLS-2$
        + report(decoder, "Intra DC precision") + "Picture structure : " + decoder.getPictureStructure() + " (means " + decoder.interpretPictureStructure(decoder.getPictureStructure()) + ")\n" //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
        + report(decoder, "Top field first") + report(decoder, "Frame pred frame dct") //$NON-NLS-1$ //$NON-NLS-2$
        + report(decoder, "Concealment motion vectors") + report(decoder, "Q scale type") //$NON-NLS-1$ //$NON-NLS-2$
        + report(decoder, "Intra VLC format") + report(decoder, "Alternate scan") //$NON-NLS-1$ //$NON-NLS-2$
        + report(decoder, "Repeat First Field") + report(decoder, "Chroma 420 type") //$NON-NLS-1$ //$NON-NLS-2$
        + report(decoder, "Progressive frame") + report(decoder, "Composite display flag"); //$NON-NLS-1$ //$NON-NLS-2$
        // The hex pane covers the whole extension buffer that the decoder was built from.
        return scrolledTextWithHex(msg, getBuffer());
    }

    public String treeLabel() {
        return DESCRIPTION + " [" + getBuffer().getLength() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public long getLength() {
        return getBuffer().getLength();
    }

    /**
     * The single source of the byte sequence for the readout, the label and the length.
     */
    protected ByteSequence getBuffer() {
        return decoder.buffer;
    }
}
