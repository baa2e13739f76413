/*
 * Walks a byte buffer and yields one numbered node per DSM-CC message or per run of unparseable
 * bytes, in order. Each call to manufactureForCache starts at cursor, builds a node, then advances
 * cursor by that node's length and bumps index. Both cursor and index therefore carry state
 * between calls, and each call depends on the previous one having moved them.
 */
package com.evtario.jmftoy.pi.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import javax.swing.tree.TreeNode;

public class DSMCCMessageIterator extends CachingIterator<PacketInterpreter.Numbered> {

    /**
     * Byte offset of the next unread position; index is the sequence number given to the next
     * node.
     */
    long cursor = 0;
    private final TreeNode parent;
    private final ByteSequence buffer;
    int index = 0;

    public DSMCCMessageIterator(TreeNode parent, ByteSequence b) {
        this.parent = parent;
        this.buffer = b;
    }

    @Override
    protected PacketInterpreter.Numbered manufactureForCache() {
        // Returns null once cursor has no byte left in the buffer.
        if(!buffer.hasByteAt(cursor)) {
            return null;
        } else {
            PacketInterpreter.Numbered rval;
            try {
                byte firstByte = 0;
                try {
                    firstByte = buffer.getByte(cursor);
                } catch (IOException e) { throw new UndeclaredThrowableException(e, "I called hasByteAt"); }
                // A first byte of 0x11 is parsed as a message. Any other first byte starts a
                // garbage run that is measured by consumeGarbage.
                if (0x11 == firstByte) {
                    rval = new DSMCCMessage(parent, new ShiftedSequence(buffer, cursor), index);
                } else {
                    rval = consumeGarbage();
                }
                index++;
                cursor += rval.getLength();
            } catch(DecodeException e) {
                rval = new ExceptionNode(parent, index, e, new ShiftedSequence(buffer, cursor));
                cursor = buffer.getLength();
                index++;
            }
            return rval;
        }
    }

    /**
     * Tries a full DSMCCMessage parse at each offset after cursor; the first one that decodes ends
     * the garbage. Example: with cursor 10 and the first successful probe at 13, span is 3 and
     * bytes 10 to 12 become one BogusPacket. span starts at 1, so the byte at cursor is always
     * part of the garbage. The probe message is thrown away and is parsed again by the next
     * manufactureForCache call.
     */
    protected PacketInterpreter.Numbered consumeGarbage() {
        long span = 1;
        while (buffer.hasByteAt(cursor + span)) {
            try {
                final ShiftedSequence subBuffer;
                subBuffer = new ShiftedSequence(buffer, cursor + span);
                subBuffer.getByte(0L);
                new DSMCCMessage(parent, subBuffer, -1L); // try to build a DSMCCMessage from the sequence starting at this spot
                return new BogusPacket("garbage in stream", parent, new Subsequence(buffer, cursor, span), index);
            } catch(DecodeException e) {
                // keep skipping as long as the probe fails
            } catch(IOException e) { e.printStackTrace(); } 
            span++;
        }
        // No later offset decoded, so everything from cursor to the end is reported as trailing
        // garbage.
        return new BogusPacket("trailing garbage", parent, new ShiftedSequence(buffer, cursor), index);
    }

}
