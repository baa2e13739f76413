/*
 * Interprets an MPEG-1 style program stream pack header as a numbered leaf in the packet tree. The
 * buffer is decoded as soon as the node is built. The readout reports the clock reference base and
 * mux rate beside a hex view split at field boundaries. scanForErrors checks the fixed bits and
 * marker bits at bit offsets that follow the same layout.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ProgramStreamPackDecoder;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import javax.swing.tree.TreeNode;

/**
 * ProgramStreamPack
 * 
 */
public class ProgramStreamPack
    extends LeafPacketInterpreter
    implements PacketInterpreter.Numbered,
               PacketInterpreter.PacketCloneable,
               PacketInterpreter.SelfDiagnosing
{
    ProgramStreamPackDecoder dec;

    /**
     * Our offset within the relevant PS substream from the beginning of the
     * stream, in units of whole PS packets.
     */
    public final long index;

    /**
     * Throws DecodeException before the node exists if the decoder rejects the buffer.
     */
    public ProgramStreamPack(TreeNode parent, ByteSequence buf, long index)
        throws DecodeException
    {
        super(parent);

        this.index = index;

        dec = new ProgramStreamPackDecoder(buf);
    }

    public long getLength()
    {
        return dec.getLength();
    }

    public Component getReadout()
    {
        // The mux rate field counts units of 400 bits per second, so a field value of 2520 is
        // reported as 1008000bps.
        String msg = "Program Stream pack (ISO 11172-1)\n===\n" //$NON-NLS-1$
                     + report
                           (dec,
                            "system clock reference base") //$NON-NLS-1$
                     + "program mux rate : " //$NON-NLS-1$
                     + dec.getProgramMuxRate()
                     + " (means " //$NON-NLS-1$
                     + (dec.getProgramMuxRate() * 400) + "bps)\n" //$NON-NLS-1$
                     ;

        // Field widths in bits for the hex view; they add up to 96 bits, the 12-byte fixed header.
        return
            scrolledTextWithHex
                (msg,
                 dec.buffer,
                 HexTextPane.sums
                     (32,   // pack_start_code 00000000000000000000000110111010
                      4,   // 0010 fixed value
                      3, 1, // system_clock_reference_base [32..30]
                      15, 1, // system_clock_reference_base [29..15]
                      15, 1, // system_clock_reference_base [14..0]
                      1,  // marker bit
                      22, 1  // program_mux_rate, marker bit
                     ));
    }

    public long getIndex()
    {
        return index;
    }

    public String treeLabel()
    {
        return "program stream Pack header"; //$NON-NLS-1$
    }

    /**
     * Rebuilds the node from the same buffer and index under a new parent; since that buffer
     * decoded once already, a DecodeException here is wrapped as unchecked.
     */
    public PacketInterpreter adoptedClone(TreeNode parent)
    {
        try
        {
            return new ProgramStreamPack(parent, dec.buffer, index);
        }
        catch (DecodeException e)
        {
            throw new UndeclaredThrowableException
                    (e, "why can't you decode it this time?"); //$NON-NLS-1$
        }
    }

    public void scanForErrors(DiagnosticSink sink)
        throws IOException
    {
        // Offsets follow the readout layout: bits 32 to 35 hold the fixed value, bits 39, 55 and
        // 71 end each clock reference segment, bit 72 is the lone marker, and bit 95 follows the
        // 22-bit mux rate.
        int idx = 32; // bit offset just past the pack start code

        assertMarker(sink, 2, "'0010'",
                     idx, 4); // marker bits
        assertMarker(sink, 1, "1", // marker bit
                     idx + 7, 1);
        assertMarker(sink, 1, "1", // marker bit
                     idx + 7 + 16, 1);
        assertMarker(sink, 1, "1", // marker bit
                     idx + 7 + 16 + 16, 1);
        assertMarker(sink, 1, "1", // marker bit
                     idx + 7 + 16 + 16 + 1, 1);
        assertMarker(sink, 1, "1", // marker bit
                     idx + 7 + 16 + 16 + 1 + 23, 1);
    }

    protected void assertMarker
        (DiagnosticSink sink, int expected,
         String expectedString, int bitOff, int bitLength)
    {
        // Delegates to the shared PES marker check, tagging findings with "pack_header " and this
        // packet's index.
        PESPacket.assertMarker
            (sink, "pack_header ",
             expected, expectedString, dec, bitOff, bitLength, index);
    }
}
