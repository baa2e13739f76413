/*
 * Splits a buffer into count consecutive tag-length-value items and hands each one, as a
 * Subsequence, to a Factory that builds the caller's object. Callers loop on hasNext and next. If
 * next throws, bogusPacket wraps everything from cursor on, so the unread tail can still be shown
 * in the tree.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.IOException;

import javax.swing.tree.TreeNode;

/**
 * Walks count descriptors laid end to end in a buffer. Each one is a tag byte, a length byte and
 * that many bytes; cursor ends as the number of bytes they took.
 */
public class SubsequenceIterator<T> {
	public interface Factory<T> {
		T manufacture(ByteSequence buffer);
	}

	protected ByteSequence buffer;
	protected Factory<T> factory;
	protected int count;
	protected int index = 0;
	public long cursor = 0;

	public SubsequenceIterator(ByteSequence buffer, Factory<T> factory, int count) {
		this.buffer = buffer;
		this.factory = factory;
		this.count = count;
	}

	public boolean hasNext() {
		return index < count;
	}

	public T next() throws DecodeException {
		try {
			// Two header bytes plus the length byte read unsigned, so a length byte of 0xFF gives
			// 257.
			long size = 2 + buffer.getUnsignedByte(cursor + 1);
			T rval = factory.manufacture(new Subsequence(buffer, cursor, size));
			// cursor and index move only after manufacture returns, so after a failure they still
			// point at the descriptor that failed.
			cursor += size;
			index++;
			return rval;
		} catch (IOException e) {
			throw new DecodeException(e, buffer);
		}
	}

	/**
	 * The bytes from the cursor on, which could not be read as a descriptor.
	 */
	public PacketInterpreter bogusPacket(String msg, TreeNode parent) {
		return new BogusPacket(msg, parent, new ShiftedSequence(buffer, cursor), index);
	}
}
