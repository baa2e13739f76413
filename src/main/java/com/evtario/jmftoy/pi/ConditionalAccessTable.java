/*
 * Tree node for a conditional access table. The constructor decodes the buffer and adds the
 * descriptor entries from the decoder's descriptor region as children, with this node as their
 * parent. The readout shows a heading, the shared PSI text from UnknownPSI, a CRC report and a hex
 * dump of the decoder's buffer.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.ConditionalAccessTableDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;
import java.io.IOException;

import javax.swing.tree.TreeNode;

/**
 * "CA" means "conditional access"
 */
public class ConditionalAccessTable extends ParentPacketInterpreter {

	public static final String DESCRIPTION = Messages
			.getString("ConditionalAccessTable.0"); //$NON-NLS-1$

	public ConditionalAccessTableDecoder decoder;
	
	public ConditionalAccessTable(TreeNode parent, ByteSequence buffer) throws IOException, DecodeException {
		super(parent);
		decoder = new ConditionalAccessTableDecoder(buffer);
		// The decoder must exist before this call, since the descriptor buffer comes from it.
		children = ProgramDescriptor.scanDescriptors(this, decoder.getDescriptorsBuffer() );
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer(DESCRIPTION + '\n'
				+ "==" + '\n'); //$NON-NLS-1$

		msg.append( UnknownPSI.part1( decoder ) + UnknownPSI.part2( decoder ) );

		// Appends to msg after the PSI text, so the CRC line comes last.
		UnknownPSI.reportCRC(msg, decoder);
		return scrolledTextWithHex(msg, decoder.buffer);
	}

	public long getLength() {
		// Returns 0 whatever the buffer's size.
		return 0;
	}

	public String treeLabel() {
		return "C.A.T.";
	}

}
