package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.decoders.DecodeException;

import java.awt.Component;

import javax.swing.tree.TreeNode;

/**
 * Represents a packet that threw an exception while we were trying to
 * get it decoded.
 */
public class ExceptionNode extends LeafPacketInterpreter
								  implements PacketInterpreter.Numbered, PacketInterpreter.PacketCloneable<ExceptionNode> 
{
    long index;
    String message;
    ByteSequence buffer;
    String label;

    /**
     * Represents a problem we had while trying to decode a packet.  This
     * IS associated with the parent interpreter.
     */
    public ExceptionNode(TreeNode parent, long index, Throwable t,
								   ByteSequence buffer)
    {
		// The label is the exception's class name and the message is its full stack trace. When no
		// buffer is passed, the buffer carried by a DecodeException is used instead.
		this(parent, index, t.getClass().getName(),
		ExceptionPanel.stringStackTrace(t), findBuffer(buffer, t));
    }

    private ExceptionNode(TreeNode parent, long index, 
								   String label, String message, ByteSequence buffer)
    {
		super(parent);
		this.index = index;
		this.label = label;
		this.message = message;
		this.buffer = buffer;
    }
	
	/**
	 * An explicit buffer wins over the exception's buffer. Returns null when there is neither, and
	 * the node then shows text only and reports length 0.
	 */
	public static ByteSequence findBuffer(ByteSequence buffer, Throwable t) {
		if (null != buffer)
			return buffer;
		else if (t instanceof DecodeException)
			return ((DecodeException)t).buffer;
		else
			return null;
	}

	public long getLength() {
		return buffer == null ? 0 : buffer.getLength();
	}

	public Component getReadout() {
		if (null == buffer)
			return scrolledText(message);
		else
			return scrolledTextWithHex(message, buffer);
	}

	public String treeLabel() {
		return label;
	}

	/** Returns the index (order) of the packet within the stream. */
	public long getIndex() {
		return index;		
	}
	
	/**
	 * The clone shares label, message and buffer with this node; only the parent differs.
	 */
	public ExceptionNode adoptedClone(TreeNode parent) {
		return new ExceptionNode(parent, this.index,
							this.label, this.message, this.buffer);
	}
}
