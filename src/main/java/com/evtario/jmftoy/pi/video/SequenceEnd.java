/*
 * Represents an end-of-sequence marker as a fixed four-byte tree node: the constructor keeps only
 * the first four bytes of the given buffer, and the readout is a short heading beside their hex.
 */
package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class SequenceEnd extends VideoPacket {
    public static final int START_CODE = 0xB7;
    ByteSequence buffer;
    
    public SequenceEnd(TreeNode parent, ByteSequence buffer) {
        super(parent);
        // The four bytes kept here must match the constant returned by getLength.
        this.buffer = new Subsequence(buffer, 0, 4);
    }

    public Component getReadout() {
        String msg = Messages.getString("SequenceEnd.0") + "\n\n"; //$NON-NLS-1$ //$NON-NLS-2$
        return scrolledTextWithHex(msg, buffer);
    }

    public String treeLabel() {
        return "sequence end"; //$NON-NLS-1$
    }

    public long getLength() {
        return 4;
    }

    public long getTrueOffset(long i) {
        return buffer.getTrueOffset(i);
    }

}
