/*
 * Wraps a byte sequence as a hex-dump tree node labelled "payload", exposes that buffer, and
 * rebuilds itself over the same buffer under a new parent.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;

import javax.swing.tree.TreeNode;

/**
 *
 * PacketPayload - HexDump subclass.
 *
 */
public class PacketPayload extends HexDump
{

    public PacketPayload(TreeNode parent, ByteSequence buffer)
    {
        super("payload", null, parent, buffer, -1);
    }

    public ByteSequence getBuffer()
    {
        return buffer;
    }

    public HexDump adoptedClone(TreeNode parent)
    {
        return new PacketPayload(parent, buffer);
    }
}
