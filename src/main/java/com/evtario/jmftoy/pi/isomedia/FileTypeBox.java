/*
 * A tree node for a file type box. It extends BoxPacket directly rather than FullBox, so its
 * report starts with baseReport's size and type instead of a version and flags.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.FileTypeBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class FileTypeBox
extends BoxPacket<FileTypeBoxDecoder>
implements PacketInterpreter.Numbered
{

    public FileTypeBox(TreeNode parent, ByteSequence buffer, long index)
    throws DecodeException
    {
        super(parent, index, new FileTypeBoxDecoder(buffer));
    }
    
    public Component getReadout()
    {
    	StringBuffer msg = new StringBuffer();
    	msg.append(DESCRIPTION + "\n===\n");
    	msg.append(baseReport());
    	// Brands are four-byte codes, so they are shown with uintWithString to add their text form
    	// when it is printable.
    	msg.append("major brand: " + uintWithString(dec.getMajorBrand()) + "\n"
    		+ report(dec, "minor version"));
    	msg.append("compatible brands :");
    	// With no compatible brands, the line ends right after the colon.
    	for (long brand : dec.getCompatibleBrands()) msg.append(" " + uintWithString(brand));
    	msg.append("\n");
    	return scrolledTextWithHex(msg, dec.buffer);
    }
    
	public String treeLabel() { return DESCRIPTION; }
	
	public static final String DESCRIPTION = "file type box";

}
