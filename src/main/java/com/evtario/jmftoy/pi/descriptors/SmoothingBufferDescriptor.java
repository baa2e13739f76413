/*
 * Presents a smoothing buffer descriptor as a tree leaf. The constructor decodes the given bytes
 * with SmoothingBufferDescriptorDecoder, and getReadout lists the SB leak rate and SB size fields
 * under the DESCRIPTION heading, next to a hex view of the same buffer.
 */
package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.SmoothingBufferDescriptorDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class SmoothingBufferDescriptor extends ProgramDescriptor {
    SmoothingBufferDescriptorDecoder decoder;
        
    public SmoothingBufferDescriptor(TreeNode parent, ByteSequence buffer)
        throws DecodeException
    {
        super(parent);
                
        // Any DecodeException from the decoder propagates, so no descriptor is returned for bytes
        // the decoder rejects.
        decoder = new SmoothingBufferDescriptorDecoder(buffer);
    }
        
    public ByteSequence getBuffer() {
        return decoder.buffer;
    }
        
    public Component getReadout() {
        String msg = DESCRIPTION + '\n' + "=="
        + '\n' + report(decoder, "SB leak rate")
        + report(decoder, "SB size");
        return scrolledTextWithHex(msg, getBuffer());
    }
    
    public String treeLabel() {
        return DESCRIPTION;
    }
    
    public static final String DESCRIPTION =
        Messages.getString("SmoothingBufferDescriptor.0");
}
