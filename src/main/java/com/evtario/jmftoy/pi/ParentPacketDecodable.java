package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

import javax.swing.tree.TreeNode;

/**
 * A simple abstract subclass of ParentPacketInterpreter which is decoded from
 * a buffer. Introduces a CommonDecoder as the decoded item, and a
 * getBuffer() method which returns the buffer in that decoder, in order to
 * clean up lots of getBuffer() impls found in other derived classes.
 * 
 * @param <D> the decoder type for the decoded data
 */
public abstract class ParentPacketDecodable<D extends CommonDecoder> extends ParentPacketInterpreter
{
    /**
     * Decoded form of this node; every buffer and length query reads through it, so it must be
     * non-null.
     */
    public D dec;

    /**
     * @param parent this node's tree parent, if any
     */
    public ParentPacketDecodable(TreeNode parent, D dec)
    {
        super(parent);
        this.dec = dec;
    }

    protected ByteSequence getBuffer()
    {
        // Comes from the decoder, so it is valid only once dec is set.
        return dec.buffer;
    }

    public long getLength()
    {
        // Length is that of the whole decoded buffer.
        return getBuffer().getLength();
    }
}
