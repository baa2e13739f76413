/*
 * Fallback leaf that ProgramDescriptor.manufactureDescriptor builds for unrecognised tags and for
 * AC-3 tags that fail to decode. It reads only the generic tag and length fields through
 * ProgramDescriptorDecoder.
 */
package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.ProgramDescriptorDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

/**
 * Default for program descriptors that don't match known types.
 * 
 */
public class UnknownProgramDescriptor extends ProgramDescriptor {
    public ProgramDescriptorDecoder decoder;
    
    public static final String DESCRIPTION =
        Messages.getString("UnknownProgramDescriptor.0");
    
    public UnknownProgramDescriptor(TreeNode parent, ByteSequence buffer)
        throws DecodeException
    {
        super(parent);
        
        decoder = new ProgramDescriptorDecoder(buffer);
    }

    public Component getReadout() {
        String msg = DESCRIPTION + '\n' + "=="
            + '\n' + basicReport(decoder);
        return scrolledTextWithHex(msg, getBuffer());
    }

    /**
     * Unlike the fixed labels of the other descriptors, this label depends on the data:
     * interpretDescriptorTag names whatever tag the buffer carries.
     */
    public String treeLabel() {
        return ProgramDescriptorDecoder.interpretDescriptorTag(decoder.getDescriptorTag());
    }

    public ByteSequence getBuffer() {
        return decoder.buffer;
    }
}
