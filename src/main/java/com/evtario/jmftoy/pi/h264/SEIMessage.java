/*
 * Base tree node for a single SEI message, generic over its decoder. It supplies the fallback
 * readout, which shows payload type and size, and the coreReport text that subclass readouts place
 * first. It also offers a split-pane helper that subclasses use to show text above a hex dump.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.decoders.h264.SEIMessageDecoder;
import com.evtario.jmftoy.pi.ParentPacketDecodable;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.tree.TreeNode;

public class SEIMessage<D extends SEIMessageDecoder> extends
		ParentPacketDecodable<D> {

	public SEIMessage(TreeNode parent, D dec) {
		super(parent, dec);
	}

	public Component getReadout() {
		String msg = "SEI message\n===\n" + coreReport();
		return scrolledTextWithHex(msg, getBuffer());
	}

	/**
	 * Subclasses prepend this to their own fields so every readout begins with type and size.
	 */
	public String coreReport() {
		return report(dec, "payload type") + report(dec, "payload size");
	}

	public String treeLabel() {
		return "SEI message";
	}

	/**
	 * Text goes on top and the message bytes with the decoder's partitions go below; the divider
	 * sits halfway.
	 */
	public JComponent scrolledTextWithBit(StringBuffer msg) {
		JSplitPane rval = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		rval.setTopComponent(scrolledText(msg));

		rval.setBottomComponent(new JScrollPane(new HexTextPane(getBuffer(),
				dec.partitions)));

		rval.setDividerLocation(0.5);

		return rval;
	}
}
