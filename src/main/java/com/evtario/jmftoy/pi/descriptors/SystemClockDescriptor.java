/*
 * Shows an MPEG2 system clock descriptor in the packet tree, decoding its bytes once in the
 * constructor through SystemClockDescriptorDecoder and keeping that decoder as its only state.
 * getReadout reports the external clock reference indicator, clock accuracy integer and clock
 * accuracy exponent, and the tree label reuses the same DESCRIPTION text.
 */
package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.SystemClockDescriptorDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

/** MPEG2 system_clock_descriptor */
public class SystemClockDescriptor extends ProgramDescriptor {
    public SystemClockDescriptorDecoder decoder;
        
    public SystemClockDescriptor(TreeNode parent, ByteSequence subBuffer)
        throws DecodeException
    {
        super(parent);
                
        decoder = new SystemClockDescriptorDecoder(subBuffer);
    }
        
    /**
     * The decoder's buffer doubles as this descriptor's buffer for the hex view, getLength and
     * equals.
     */
    public ByteSequence getBuffer() {
        return decoder.buffer;
    }
        
    public Component getReadout() {
        String msg = DESCRIPTION
            + '\n' + "=="
            + '\n' + report(decoder, "external clock reference indicator")
            + report(decoder, "clock accuracy integer")
            + report(decoder, "clock accuracy exponent");
        return scrolledTextWithHex(msg, getBuffer());
    }
        
    public String treeLabel() {
        return DESCRIPTION;
    }
    /** display name of this descriptor */
    public static final String DESCRIPTION =
        Messages.getString("SystemClockDescriptor.0");
}
