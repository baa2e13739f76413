/*
 * Shows a DSM-CC adaptation header as a tree leaf. The static parse peeks at the first byte to
 * choose the node class: the OpenStream fragmentation subclass for 0xF0, and this generic class
 * for everything else. The readout prints the type with its meaning from interpretAdaptationType.
 */
package com.evtario.jmftoy.pi.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.dsmcc.DSMCCAdaptationHeaderDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;
import java.io.IOException;

import javax.swing.tree.TreeNode;

public class DSMCCAdaptationHeader<D extends DSMCCAdaptationHeaderDecoder>
	extends LeafPacketInterpreter
{
	public static final String DESCRIPTION="DSMCC adaptation header";
	/**
	 * The generic type D lets a subclass keep a more specific decoder type.
	 */
	D dec;

	public DSMCCAdaptationHeader(TreeNode parent,D dec) {
		super(parent);
		this.dec=dec;
	}
	
	
	/**
	 * Reads only the first byte and leaves the full decoding to the chosen class.
	 */
	public static DSMCCAdaptationHeader<?> parse(TreeNode parent,ByteSequence buffer) {
		// generic, undifferentiated peek at first 8 bits, uimsbf
		int adaptationType=0;
		try {
			adaptationType=buffer.getUnsignedByte(0);
		} catch (IOException e) {
			e.printStackTrace();
			// If the byte cannot be read, the stack trace is printed and null is returned, so
			// callers must handle a null node.
			return null;
		}
		switch(adaptationType) {
		case 0xF0: // OpenStream Fragmentation
			return new OpenStreamFragmentationDescriptor(parent,buffer);
		default:
			return new DSMCCAdaptationHeader<>(parent,new DSMCCAdaptationHeaderDecoder(buffer));
		}
	}

	public long getLength() {
		// The length comes from the decoder, not from the buffer passed to parse.
		return dec.getLength();
	}

	public Component getReadout() 
	{
		StringBuffer msg=new StringBuffer();
		msg.append(DESCRIPTION+"\n===\n");
		msg.append(baseReport());
		return scrolledTextWithHex(msg,dec.buffer);
	}



	public String baseReport() {
		return
		"adaptation type : "+dec.getAdaptationType()+
		" (means "+interpretAdaptationType(dec.getAdaptationType())+")\n";
	}
	
	/**
	 * The named cases are checked first, so 0xF0 is named even though it is at least 0x80. Other
	 * values get "user-defined" when they are 0x80 or above and "reserved" otherwise, followed by
	 * 0x and the Util.hex text. For example, 0x40 is reserved and 0x90 is user-defined.
	 */
	public static String interpretAdaptationType(int adaptationType) {
		switch(adaptationType) {
		case 0x1: return "DSM-CC Conditional Access";
		case 0x2: return "DSM-CC User ID";
		case 0xF0: return "OpenStream fragmentation";
		default: {
			String hex="0x"+Util.hex(adaptationType);
			if(adaptationType>=0x80) {
				return "user-defined "+hex;
			}
			return "reserved "+hex;
		}
		}
	}
	

	public String treeLabel() {
		return DESCRIPTION;
	}

}
