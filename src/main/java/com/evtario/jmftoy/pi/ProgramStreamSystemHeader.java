/*
 * Interprets a program stream system header as a numbered, clonable leaf in the packet tree. The
 * buffer is decoded in the constructor. The readout lists the header's rate, audio and video
 * bounds and its flags, then one line for each stream entry from the decoder with that entry's
 * buffer size bound and scale. Unlike the pack header nodes, it performs no marker checks.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ProgramStreamSystemHeaderDecoder;

import java.awt.Component;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * ProgramStreamSystemHeader
 */
public class ProgramStreamSystemHeader
    extends LeafPacketInterpreter
    implements PacketInterpreter.Numbered,
               PacketInterpreter.PacketCloneable
{
    ProgramStreamSystemHeaderDecoder dec;

    /**
     * Our offset within the relevant PS substream from the beginning of the
     * stream, in units of whole PS packets.
     */
    public final long index;

    /**
     * Decoding happens here, so a buffer the decoder rejects throws DecodeException and no node is
     * built.
     */
    public ProgramStreamSystemHeader
        (TreeNode parent, ByteSequence buffer, long index)
        throws DecodeException
    {
        super(parent);

        this.index = index;

        dec = new ProgramStreamSystemHeaderDecoder(buffer);
    }

    public long getLength()
    {
        return dec.getLength();
    }

    public Component getReadout()
    {
        String msg = "program stream System header\n===\n" //$NON-NLS-1$
            + report(dec, "header length") //$NON-NLS-1$
            + report(dec, "rate bound") //$NON-NLS-1$
            + report(dec, "audio bound") //$NON-NLS-1$
            + report(dec, "fixed flag") //$NON-NLS-1$
            + report(dec, "CSPS flag") //$NON-NLS-1$
            + report(dec, "system audio lock flag") //$NON-NLS-1$
            + report(dec, "system video lock flag") //$NON-NLS-1$
            + report(dec, "video bound") //$NON-NLS-1$
            + report(dec, "packet rate restriction flag") //$NON-NLS-1$
            + "buffer size bounds {\n" + perStream() + "}\n" //$NON-NLS-1$ //$NON-NLS-2$
            ;

        return scrolledTextWithHex(msg, dec.buffer);
    }

    public long getIndex()
    {
        return index;
    }

    /**
     * Builds one text line per stream entry. Stream IDs 0xB8 and 0xB9 stand for bounds shared by
     * all audio or all video streams, and other IDs are named through PESPacket. The size is shown
     * as the bound times 1024 or 128, chosen by the scale flag, without multiplying it out: ID
     * 0xB9 with bound 232 and the scale flag set gives "  stream type 185(all video)\t@ 232*1024".
     */
    public StringBuffer perStream()
    {
        StringBuffer rval = new StringBuffer();

        // The list is untyped, so each entry is cast to PerStream.
        List x = dec.getPerStream();

        for (Iterator iter = x.iterator(); iter.hasNext(); )
        {
            ProgramStreamSystemHeaderDecoder.PerStream ps =
                (ProgramStreamSystemHeaderDecoder.PerStream) iter.next();

            String extra;

            if (ps.streamID == 0xB8) // bounds for all audio streams
            {
                extra = "(all audio)"; //$NON-NLS-1$
            }
            else if (ps.streamID == 0xB9) // bounds for all video streams
            {
                extra = "(all video)"; //$NON-NLS-1$
            }
            else
            {
                extra = '('
                    + PESPacket.interpretStreamID(ps.streamID) + ')';
            }

            rval.append
                ("  stream type " + ps.streamID //$NON-NLS-1$
                 + extra + "\t@ "  //$NON-NLS-1$
                 + ps.PSTDBufferSizeBound
                 + '*'
                 + (ps.PSTDBufferBoundScale ? "1024" : "128") //$NON-NLS-1$ //$NON-NLS-2$
                  + '\n');
        }

        return rval;
    }

    public String treeLabel()
    {
        return "program stream System header"; //$NON-NLS-1$
    }

    /**
     * Re-decodes the same buffer under the new parent; a failure there is rethrown unchecked.
     */
    public PacketInterpreter adoptedClone(TreeNode parent)
    {
        try
        {
            return new ProgramStreamSystemHeader(parent, dec.buffer, index);
        }
        catch (DecodeException e)
        {
            throw new UndeclaredThrowableException
                    (e, "Why can't you decode it this time?"); //$NON-NLS-1$
        }
    }
}
