/*
 * Holds a message, a byte span and an index for data shown as a bogus packet. It appears in the
 * tree with its index and byte count. Its readout puts the message above a hex dump. During error
 * scanning it reports exactly one error diagnostic.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.analysis.DiagnosticSink;

import java.awt.Component;
import java.io.IOException;

import javax.swing.tree.TreeNode;

public class BogusPacket extends LeafPacketInterpreter implements
		PacketInterpreter.Numbered, PacketInterpreter.SelfDiagnosing {
	public final String msg;
	protected ByteSequence buffer;
	/**
	 * Package-private. Used in the tree label and in the diagnostic.
	 */
	long index;

	public BogusPacket(String msg, TreeNode parent, ByteSequence buffer,
			long index) {
		super(parent);
		this.msg = msg;
		this.buffer = buffer;
		this.index = index;
	}

	public Component getReadout() {
		return scrolledTextWithHex(msg, buffer);
	}

	public long getIndex() {
		return index;
	}

	public long getLength() {
		return buffer.getLength();
	}

	public ByteSequence debug_getBuffer() {
		return buffer;
	}
	
	public String treeLabel() {
		return "Bogus packet #" + index + " [" + buffer.getLength() + "]";
	}

	public Long transportPacketNumber() throws IOException {
		// The transport packet number is looked up from the held buffer.
		return MPEGTransportPacket.lookupPacketNumber(buffer);
	}

	public void scanForErrors(DiagnosticSink sink) throws IOException {
		sink.diagnostic(new DiagnosticSink.ErrorDiagnostic("bogus packet", msg, index));
	}
}
