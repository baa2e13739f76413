/*
 * Turns a byte buffer into a sequence of numbered tree nodes for CachingIterator. Each call tries
 * to decode a TransportPacketPlus at the cursor and moves the cursor by that packet's length. When
 * decoding fails, it resynchronises with findNextPacketStart and returns an ExceptionNode covering
 * the skipped bytes. The index rises once per item, good or bad, and null is returned once the
 * cursor has no byte.
 */
package com.evtario.jmftoy.pi.clipav;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import javax.swing.tree.TreeNode;

public class TransportPacketPlusIterator extends
		CachingIterator<PacketInterpreter.Numbered>
{
	private final TreeNode parent;
	private final ByteSequence buffer;
	/**
	 * index numbers produced items; cursor is the byte offset where the next item begins.
	 */
	long index = 0, cursor = 0;

	public TransportPacketPlusIterator(TreeNode parent, ByteSequence buffer)
	{
		this.parent = parent;
		this.buffer = buffer;
	}

	protected PacketInterpreter.Numbered manufactureForCache()
	{
		if (!this.buffer.hasByteAt(this.cursor))
		{
			return null;
		}
		try
		{
			TransportPacketPlus rval = new TransportPacketPlus(this.parent,
					new ShiftedSequence(this.buffer, this.cursor), this.index);
			this.cursor += rval.getLength();
			return rval;
		}
		catch (DecodeException e)
		{
			// Searching from cursor + 1 keeps the failed offset from being chosen again. The
			// result is always past the cursor (at worst the buffer length), so each failure still
			// moves forward.
			long x = findNextPacketStart(this.buffer, this.cursor + 1);
			ExceptionNode rval = new ExceptionNode(this.parent, this.index, e,
					new Subsequence(buffer, this.cursor, x - this.cursor));
			this.cursor = x;
			return rval;
		}
		finally
		{
			// Runs on both the success and failure paths, so error nodes consume a number just
			// like packets.
			this.index++;
		}
	}

	/**
	 * Scans for a 192-byte packet whose byte at offset 4 is the 0x47 sync byte. The loop only
	 * tries offsets with a full 192 bytes remaining. If nothing matches, it returns the buffer
	 * length so callers treat the rest as consumed.
	 */
	public static long findNextPacketStart(ByteSequence buffer, long start)
	{
		// Crude attempt to recover after losing the scent
		for (long cursor = start; buffer.hasByteAt(cursor + 192 - 1); cursor++)
		{
			long s4 = cursor + 4;
			long next = cursor + 192;
			long n4 = next + 4;
			try
			{
				if (0x47 == buffer.getByte(s4))
				{
					// As a second check, the byte 196 past the candidate (the next packet's sync
					// position) must also be 0x47 when it exists; a candidate near the end, with
					// no next packet, is accepted on the first match alone.
					if (buffer.hasByteAt(n4) && 0x47 != buffer.getByte(n4))
					{
						continue;
					}
					return cursor;
				}
			}
			catch (IOException e)
			{
				throw new UndeclaredThrowableException(e,
						"I checked hasByteAt()");
			}
		}
		return buffer.getLength(); // give up, assume EOF
	}
}
