/*
 * Wraps a registration descriptor for the packet tree. The constructor passes the whole descriptor
 * buffer to RegistrationDescriptorDecoder. getReadout takes the format identifier and the
 * additional identification bytes from that decoder and builds a text readout, shown beside a hex
 * view of the raw buffer. The format identifier is printed as a number, followed by a
 * four-character rendering when none of its bytes is a control character.
 */
package com.evtario.jmftoy.pi.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.RegistrationDescriptorDecoder;
import com.evtario.jmftoy.pi.HexDump;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class RegistrationDescriptor extends ProgramDescriptor {
    public RegistrationDescriptorDecoder decoder;
        
    public RegistrationDescriptor(TreeNode parent, ByteSequence buffer)
        throws DecodeException
    {
        super(parent);
                
        // A DecodeException from the decoder leaves the constructor, so no descriptor is returned
        // for bytes the decoder rejects.
        decoder = new RegistrationDescriptorDecoder(buffer);
    }
        
    public Component getReadout() {
        long formatIdentifier = decoder.getFormatIdentifier();
        
        String msg = com.evtario.jmftoy.pi.Messages.getString("RegistrationDescriptor.0")
            + '\n' + "=="
            + '\n' + com.evtario.jmftoy.pi.Messages.getString("RegistrationDescriptor.4")
            + formatIdentifier + interpretFormatIdentifier(formatIdentifier)
            + '\n'  + com.evtario.jmftoy.pi.Messages.getString("RegistrationDescriptor.6")
            + HexDump.hexDump(decoder.getAdditionalIdentificationInfo())
            + com.evtario.jmftoy.pi.Messages.getString("RegistrationDescriptor.7")
            + '\n';
        return scrolledTextWithHex(msg, getBuffer());
    }
    
    public static final int AC_3 = 0x41432D33;
    public static final int WMA9 = 0x574D4139;
    public static final int VC_1 = 0x56432D31;
    
    /**
     * Reads the identifier as four bytes, most significant first, so 0x41424344 yields =\"ABCD\".
     * A single control byte anywhere, as in 0x00000001, makes it return an empty suffix, so only
     * the number is shown.
     */
    private static String interpretFormatIdentifier(long formatIdentifier) {
	if (formatIdentifier == AC_3) {
	    return " =\"AC-3\"";
	} else {
	    StringBuffer rval = new StringBuffer();
	    for(int i = 3; i >= 0; i--) {
		char ch = (char)((formatIdentifier >> (8 * i)) & 0xff);
		if (Character.isISOControl(ch)) {
		    return "";
		}
		rval.append(ch);
	    }
	    return " =\"" + rval + '"';
	}
    }
    
    public String treeLabel() {
        return "registration descriptor";
    }
        
    public ByteSequence getBuffer() {
        return decoder.buffer;
    }
}
