/*
 * Shows a subtitling descriptor, a list of per-language entries, as a tree node. The decoder is
 * built from the bytes in the constructor. The readout asks it for the entry count and formats
 * each entry in turn through the static appendReport.
 */
package com.evtario.jmftoy.pi.descriptors.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.dvb.SubtitlingDescriptorDecoder;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class SubtitlingDescriptor extends ProgramDescriptor {

	SubtitlingDescriptorDecoder dec;
	
	public SubtitlingDescriptor(TreeNode parent,ByteSequence buffer) throws DecodeException
	{
		super(parent);
		dec=new SubtitlingDescriptorDecoder(buffer);
	}

	public ByteSequence getBuffer()
	{
		return dec.buffer;
	}
	
/*
 * 
subtitling_descriptor(){ descriptor_tag 8 uimsbf
descriptor_length 8 uimsbf
ISO_639_language_code for(i=0;i<N;i++){ 24 bslbf
subtitling_type 8 uimsbf
composition_page_id 16 uimsbf
ancillary_page_id 16 uimsbf
}
}

 * 
 */

	public Component getReadout() {
		StringBuffer report=new StringBuffer();
		report.append("subtitling_descriptor\n==\n");
		try {
			// Each pass fetches entry i from the decoder, and that fetch can throw part way
			// through the list.
			for(int i=0;i<dec.getEntryCount();i++) {
				SubtitlingDescriptorDecoder.SubtitlingEntry entry=dec.getEntry(i);
				appendReport(report,entry);
			}
		} catch (DecodeException e) {
			// A failing entry ends the loop. Its message is added in braces after the entries
			// already written, which stay in the report.
			report.append('{'+e.getMessage()+'}');
		}
		// Runs whether or not the loop failed, adding the decoder's text about leftover bytes.
		report.append(dec.whineLeftovers());
		return scrolledTextWithHex(report,getBuffer());
	}

	/**
	 * Static, so it needs no descriptor instance. It writes one brace-delimited block with each
	 * field indented by two spaces.
	 */
	public static void appendReport(StringBuffer buffer,SubtitlingDescriptorDecoder.SubtitlingEntry entry) {
		buffer.append("{\n");
		buffer.append("  "+report(entry,"ISO 639 language string"));
		buffer.append("  "+report(entry,"subtitling type"));
		buffer.append("  "+report(entry,"composition page id"));
		buffer.append("  "+report(entry,"ancillary page id"));
		buffer.append("}\n");
	}
	
	public String treeLabel() {
		return "subtitling_descriptor";
	}
}
