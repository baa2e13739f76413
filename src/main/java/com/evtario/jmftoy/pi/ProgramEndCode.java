package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;

import java.awt.Component;

import javax.swing.tree.TreeNode;

/**
 * ProgramEndCode
 * 
 */
public class ProgramEndCode extends LeafPacketInterpreter
    implements PacketInterpreter.Numbered
{
    protected ByteSequence buffer;

    /**
     * Our offset within the relevant PS substream from the beginning of the
     * stream, in units of whole PS packets.
     */
    public final long index;

    private static final String DESCRIPTION = "MPEG program end code"; //$NON-NLS-1$

    public static final int START_CODE = 0xB9;

    /**
     * The buffer is kept as given without parsing, and its full length becomes getLength().
     */
    public ProgramEndCode
        (TreeNode parent,
         ByteSequence buffer, long packetNumber)
    {
        super(parent);

        this.buffer = buffer;

        // packetNumber is stored as the Numbered index that getIndex() returns.
        this.index = packetNumber;
    }

    public long getLength()
    {
        return buffer.getLength();
    }

    public Component getReadout()
    {
        return scrolledTextWithHex(DESCRIPTION, buffer);
    }

    public String treeLabel()
    {
        return DESCRIPTION;
    }

    public long getIndex()
    {
        return index;
    }
}
