/*
 * Presents an STD descriptor as a tree leaf whose label and readout title both come from the
 * DESCRIPTION message. The readout lists the leak valid flag reported by STDDescriptorDecoder
 * above a hex view of the raw bytes.
 */
package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.STDDescriptorDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class STDDescriptor extends ProgramDescriptor {
    STDDescriptorDecoder decoder;
        
    public STDDescriptor(TreeNode parent, ByteSequence buffer)
        throws DecodeException
    {
        super(parent);
                
        decoder = new STDDescriptorDecoder(buffer);
    }
        
    /**
     * Returns the decoder's own buffer, which ProgramDescriptor.equals compares and getLength
     * measures.
     */
    public ByteSequence getBuffer() {
        return decoder.buffer;
    }
        
    public Component getReadout() {
        String msg = DESCRIPTION + '\n' + "=="
            + '\n' + report(decoder, "Leak valid flag");
        return scrolledTextWithHex(msg, getBuffer());
    }
    
    public String treeLabel() {
        return DESCRIPTION;
    }
    
    public static final String DESCRIPTION =
        Messages.getString("STDDescriptor.0"); 
}
