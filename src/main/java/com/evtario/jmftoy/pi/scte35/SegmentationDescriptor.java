/*
 * Shows one decoded segmentation descriptor as a text readout above a hex view of the decoder's
 * buffer. The readout always lists the tag, length, identifier, event id and cancel indicator. The
 * remaining fields, including a hex dump of the UPID bytes, appear only when the cancel indicator
 * is false. SpliceInfoSection creates these from its decoder's descriptor list.
 */
package com.evtario.jmftoy.pi.scte35;

import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.scte35.SegmentationDescriptorDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class SegmentationDescriptor extends LeafPacketInterpreter {

	SegmentationDescriptorDecoder dec;
	
	public SegmentationDescriptor(TreeNode parent, SegmentationDescriptorDecoder dec) {
		super(parent);
		this.dec=dec;
	}
	@Override
	public long getLength() {
		// Callers asking for the length get an UnsupportedOperationException; nothing here
		// measures the descriptor.
		throw new UnsupportedOperationException();
	}

	public Component getReadout() {
		StringBuffer msg=new StringBuffer("segmentation descriptor\n==\n");
		msg.append(coreReport() + report(dec, "segmentation event id") + report(dec, "segmentation event cancel indicator")); 
		if(!dec.getSegmentationEventCancelIndicator()) {
			msg.append(     
					report(dec, "program segmentation flag")
					+ report(dec, "segmentation duration flag")
					+ report(dec, "segmentation upid type")
					+ report(dec, "segmentation upid length")
					);
			msg.append("segmentation upid: " + HexDump.hexDump(dec.getSegmentationUpid()) + "\n");
			msg.append(
					report(dec, "segmentation type id")
					+ report(dec, "chapter")
					+ report(dec, "chapter count")
					);
		}
		return scrolledTextWithHex(msg, dec.buffer);
	}
	private String coreReport() {
		return
		 report(dec, "splice descriptor tag") +
		 report(dec, "descriptor length") +
		 "identifier : 0x" + Util.hex(dec.getIdentifier()) + "\n";
	}
	@Override
	public String treeLabel() {
		return "segmentation descriptor";
	}
}
