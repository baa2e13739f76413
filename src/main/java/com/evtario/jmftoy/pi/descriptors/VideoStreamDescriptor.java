/*
 * Presents a video stream descriptor as a tree leaf. VideoStreamDescriptorDecoder parses the bytes
 * at construction, and getReadout prints the common tag and length lines from basicReport, then
 * five video flags and codes, then the raw buffer as hex.
 */
package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.VideoStreamDescriptorDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class VideoStreamDescriptor extends ProgramDescriptor {
    VideoStreamDescriptorDecoder decoder;
    
    public VideoStreamDescriptor(TreeNode parent, ByteSequence buffer)
	throws DecodeException
    {
	super(parent);
	
	decoder = new VideoStreamDescriptorDecoder(buffer);
    }
    
    public Component getReadout() {
	String msg = com.evtario.jmftoy.pi.Messages.getString("VideoStreamDescriptor.0") + "\n"
	    + "==" + "\n"
	    + ProgramDescriptor.basicReport(decoder)
	    + report(decoder, "Multiple frame rate flag")
	    + report(decoder, "Frame rate code")
	    + report(decoder, "MPEG 1 only flag")
	    + report(decoder, "Constrained parameter flag")
	    + report(decoder, "Still picture flag");
	return scrolledTextWithHex(msg, getBuffer());
    }
    
    public ByteSequence getBuffer() {
	return decoder.buffer;
    }
    
    /**
     * The label is a fixed string, not taken from the Messages bundle that supplies the readout
     * title.
     */
    public String treeLabel() {
	return "video stream descriptor";
    }
}
