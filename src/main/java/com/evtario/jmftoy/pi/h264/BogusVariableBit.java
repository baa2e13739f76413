/*
 * Leaf tree node for bytes whose variable-bit decoding failed. Its label is the exception message.
 * Its readout shows the stack trace beside a hex dump of the buffer, split at the partitions
 * carried by the exception.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.decoders.h264.VBDecodeException;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class BogusVariableBit extends LeafPacketInterpreter {
	private ByteSequence buffer;
	private long[] partitions;
	private String msg;
	private String stackTrace;

	public BogusVariableBit(TreeNode parent, ByteSequence buffer, VBDecodeException e) {
		super(parent);
		this.msg = e.getLocalizedMessage();
		this.buffer = buffer;
		this.partitions = e.partitions;
		stackTrace = ExceptionPanel.stringStackTrace(e);
	}

	public long getLength() {
		return buffer.getLength();
	}

	public Component getReadout() {
		return scrolledTextWithHex(stackTrace, buffer, partitions);
	}

	public String treeLabel() {
		return msg;
	}
}
