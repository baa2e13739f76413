/*
 * Walks a byte buffer as a sequence of GXF packets, producing each one on demand for
 * CachingIterator. Each step decodes at the cursor, advances the cursor by the produced node's
 * length, and increments the count used to number it. Bytes that cannot be decoded become a
 * numbered ExceptionNode covering the skipped region.
 */
package com.evtario.jmftoy.pi.gxf;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.PacketInterpreter.Numbered;

import javax.swing.tree.TreeNode;

public class GXFPacketIterator extends CachingIterator<Numbered> {

	protected final ByteSequence buffer;
	protected final TreeNode parent;
	protected long cursor = 0;
	protected long count = 0;

	public GXFPacketIterator(ByteSequence buffer, TreeNode parent) {
		this.buffer = buffer; this.parent = parent;
	}		

	@Override
	protected Numbered manufactureForCache() {
		if (!buffer.hasByteAt(cursor)) {return null;}
		Numbered packet = packetAtCursor();
		cursor += packet.getLength();
		count++;
		return packet;
	}

	/**
	 * Tries to decode at cursor, then cursor+1, cursor+2 and so on. A success at offset zero is
	 * returned directly. A success at a later offset is discarded and stops the scan, and an
	 * ExceptionNode spanning the skipped bytes is returned with the first failure. For example,
	 * failures at offsets 0 and 1 and a success at 2 give a 2-byte error node. If no offset
	 * succeeds, the region extends to the buffer end.
	 */
	public Numbered packetAtCursor() {
		long correction = 0;
		Throwable firstError = null;
		while(buffer.hasByteAt(cursor+correction)) {
			try {
				GXFPacket p = new GXFPacket(parent, new ShiftedSequence(buffer, cursor + correction), count);
				if (correction != 0) { // first success that wasn't on the align
					break; // use the error catcher
				} else {
					return p;
				}
			} catch (DecodeException e) {
				if (correction==0) {firstError = e;}
				correction++;
			}
		}
		// parsing failed, define an error for this region
		return new ExceptionNode(parent, count, firstError, new Subsequence(buffer, cursor, correction));
	}



}
