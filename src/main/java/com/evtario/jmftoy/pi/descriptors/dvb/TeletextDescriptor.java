/*
 * Shows a teletext descriptor, a list of per-language page entries, as a tree node. The
 * constructor builds a decoder from the bytes. The readout walks its entries through the static
 * appendReport. Within each entry, the type is printed with its meaning, and the page number is
 * printed as BCD digits through bcd.
 */
package com.evtario.jmftoy.pi.descriptors.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.dvb.TeletextDescriptorDecoder;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class TeletextDescriptor extends ProgramDescriptor {

	TeletextDescriptorDecoder dec;
	
	public TeletextDescriptor(TreeNode parent,ByteSequence buffer) throws DecodeException
	{
		super(parent);
		dec=new TeletextDescriptorDecoder(buffer);
	}

	public ByteSequence getBuffer()
	{
		return dec.buffer;
	}
	
/*
 * 

teletext_descriptor(){ descriptor_tag 8 uimsbf
descriptor_length 8 uimsbf
for(i=0;i<N;i++){
ISO_639_language_code 24 bslbf
teletext_type 5 uimsbf
teletext_magazine_number 3 uimsbf
teletext_page_number 8 uimsbf
}
}

 * 
 */

	public Component getReadout() {
		StringBuffer report=new StringBuffer();
		report.append("teletext_descriptor\n==\n");
		try {
			for(int i=0;i<dec.getEntryCount();i++) {
				TeletextDescriptorDecoder.TeletextEntry entry=dec.getEntry(i);
				appendReport(report,entry);
			}
		} catch (DecodeException e) {
			// A failing entry stops the walk. The error text is appended in braces, and the
			// entries already reported are kept.
			report.append('{'+e.getMessage()+'}');
		}
		report.append(dec.whineLeftovers());
		return scrolledTextWithHex(report,getBuffer());
	}

	public static void appendReport(StringBuffer buffer,TeletextDescriptorDecoder.TeletextEntry entry) {
		buffer.append("{\n");
		buffer.append("  "+report(entry,"ISO 639 language string"));
		int tt=entry.getTeletextType();
		// Prints the raw type number first and then its meaning from the decoder, so unknown
		// values still show their number.
		buffer.append("  teletext type : "+tt+" means "+TeletextDescriptorDecoder.decodeTeletextType(tt)+'\n');
		buffer.append("  "+report(entry,"teletext magazine number"));
		// The page number is printed as two digits through bcd, not as a plain integer.
		buffer.append("  teletext page number : "+bcd(entry.getTeletextPageNumber(),2)+'\n');
		buffer.append("}\n");
	}
	
	/**
	 * Writes the lowest digitCount nibbles of x, most significant first, looking each one up in
	 * Util.hex. For x=0x25 and 2 digits: 0x25%16=5 and x becomes 2, then 2%16=2, giving "25".
	 * Higher nibbles are dropped, so 0x125 also gives "25".
	 */
	public static String bcd(int x,int digitCount) {
		StringBuffer rval=new StringBuffer();
		for(int i=0;i<digitCount;i++) {
			rval.insert(0,Util.hex[x%0x10]);
			x/=0x10;
		}
		return rval.toString();
	}

	public String treeLabel() {
		return "teletext_descriptor";
	}
}
