/*
 * Turns a sequence extension into a tree node and a text readout. The constructor passes the
 * buffer to SequenceExtensionDecoder. getReadout reports most fields by name through report, but
 * prints the profile-and-level and chroma-format codes as raw numbers followed by the decoder's
 * static interpretation of each. The text is paired with a hex view of the decoder's buffer, and
 * the tree label and getLength both come from that buffer's length.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.video.SequenceExtensionDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class SequenceExtension extends VideoPacket {
    public SequenceExtensionDecoder decoder;

    public SequenceExtension(TreeNode parent, ByteSequence buffer) 
        throws DecodeException {
        super(parent);
        this.decoder = new SequenceExtensionDecoder(buffer);
    }

    public Component getReadout() {
        // Both codes are read once up front because each is printed twice: first as the raw
        // integer, then through the static lookups below.
        int chromaFormat = decoder.getChromaFormat();
        int profileAndLevel = decoder.getProfileAndLevelIndication();
        String msg = Messages.getString("SequenceExtension.0") + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                + "==" + "\n" //$NON-NLS-1$ //$NON-NLS-2$
                + report(decoder, "Extension start code identifier") //$NON-NLS-1$
                + "Profile and level indication: " + profileAndLevel + " (means " //$NON-NLS-1$ //$NON-NLS-2$
                + SequenceExtensionDecoder.profileAndLevelString(profileAndLevel) 
                + ")\n" //$NON-NLS-1$
                + report(decoder, "Progressive sequence")  //$NON-NLS-1$
                + Messages.getString("SequenceExtension.7") + chromaFormat //$NON-NLS-1$
                + Messages.getString("SequenceExtension.8") + SequenceExtensionDecoder.interpretChromaFormat(chromaFormat) + "\n"  //$NON-NLS-1$ //$NON-NLS-2$
                + report(decoder, "Horizontal size extension")  //$NON-NLS-1$
                + report(decoder, "Vertical size extension")  //$NON-NLS-1$
                + report(decoder, "Bit rate extension")  //$NON-NLS-1$
                + report(decoder, "VBV buffer size extension")  //$NON-NLS-1$
                + report(decoder, "Low delay") //$NON-NLS-1$
                + report(decoder, "Frame rate extension N")  //$NON-NLS-1$
                + report(decoder, "Frame rate extension D") //$NON-NLS-1$
                ;        
        return scrolledTextWithHex(msg, getBuffer());
    }

    public String treeLabel() {
        // The label carries the byte length, so a 10-byte extension shows as "sequence extension
        // [10]".
        return "sequence extension [" + getBuffer().getLength() + "]" ; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public long getLength() {
        return getBuffer().getLength();
    }

    protected ByteSequence getBuffer() {
        return decoder.buffer;
    }

}
