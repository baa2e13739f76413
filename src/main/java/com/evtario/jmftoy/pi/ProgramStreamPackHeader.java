/*
 * Interprets an MPEG-2 program stream pack header, including its trailing stuffing bytes, as a
 * numbered leaf in the packet tree. Decoding happens in the constructor. The readout lists the
 * clock reference base and extension, the mux rate and the stuffing length beside a hex view split
 * at field boundaries. scanForErrors checks the '01' prefix, six marker bits, the reserved bits
 * and then the stuffing bytes, sending any mismatch to the sink tagged with the packet index.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ProgramStreamPackHeaderDecoder;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import javax.swing.tree.TreeNode;

/**
 * ProgramStreamPackHeader
 * 
 */
public class ProgramStreamPackHeader
    extends LeafPacketInterpreter
    implements PacketInterpreter.Numbered,
               PacketInterpreter.PacketCloneable,
               PacketInterpreter.SelfDiagnosing
{
    ProgramStreamPackHeaderDecoder dec;

    /**
     * Our offset within the relevant PS substream from the beginning of the
     * stream, in units of whole PS packets.
     */
    public final long index;

    /**
     * Throws DecodeException, leaving no node, when the decoder rejects the buffer.
     */
    public ProgramStreamPackHeader(TreeNode parent, ByteSequence buf, long index)
        throws DecodeException
    {
        super(parent);

        this.index = index;

        dec = new ProgramStreamPackHeaderDecoder(buf);
    }

    public long getLength()
    {
        return dec.getLength();
    }

    public Component getReadout()
    {
        // Mux rate is in units of 400 bit/s, so a field value of 6000 is shown as 2400000bps.
        String msg = "Program Stream pack header (ISO 13818-1)\n===\n" //$NON-NLS-1$
                     + report
                           (dec,
                            "system clock reference base") //$NON-NLS-1$
                     + report
                           (dec,
                            "system clock reference extension") //$NON-NLS-1$
                     + "program mux rate : " //$NON-NLS-1$
                     + dec.getProgramMuxRate()
                     + " (means " //$NON-NLS-1$
                     + (dec.getProgramMuxRate() * 400) + "bps)\n" //$NON-NLS-1$
                     + report
                           (dec,
                            "pack stuffing length") //$NON-NLS-1$
                     ;

        // Widths total 112 bits, the 14-byte fixed part; the last 3 bits are the stuffing length,
        // and any stuffing bytes follow at byte offset 14.
        return
            scrolledTextWithHex
                (msg,
                 dec.buffer,
                 HexTextPane.sums
                     (32,   // pack_start_code 00000000000000000000000110111010
                      2,   // 01 for MPEG2
                      3, 1, // system_clock_reference_base [32..30]
                      15, 1, // system_clock_reference_base [29..15]
                      15, 1, // system_clock_reference_base [14..0]
                      9, 1,  // system_clock_reference_extension
                      22, 1,  // program_mux_rate
                      1,  // marker bit
                      5, 3  // reserved, then pack_stuffing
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
     * Uses the same buffer and index under a new parent; a DecodeException from re-decoding a
     * buffer that decoded before is rethrown unchecked.
     */
    public PacketInterpreter adoptedClone(TreeNode parent)
    {
        try
        {
            return new ProgramStreamPackHeader(parent, dec.buffer, index);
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
        // Bit offsets trace the layout: bits 34 to 36 hold clock bits and bit 37 marks them off,
        // bits 53 and 69 each follow 15 more clock bits, bit 79 follows the 9-bit extension, bits
        // 102 and 103 follow the 22-bit mux rate, and bits 104 to 108 are reserved bits expected
        // all set.
        assertMarker(sink, 1, "'01'", 32, 2); // 01 == MPEG2
        assertMarker(sink, 1, "1", // marker bit
                     37, 1);
        assertMarker(sink, 1, "1", // marker bit
                     53, 1);
        assertMarker(sink, 1, "1", // marker bit
                     69, 1);
        assertMarker(sink, 1, "1", // marker bit
                     79, 1);
        assertMarker(sink, 1, "1", // marker bit
                     102, 1);
        assertMarker(sink, 1, "1", // marker bit
                     103, 1);
        assertMarker(sink, 0x1F, "'11111'", // reserved
                     104, 5);

        // Checks each declared stuffing byte, starting right after the 14 fixed bytes; a stuffing
        // length of 0 means nothing is checked.
        for (int i = 0; i < dec.getPackStuffingLength(); i++)
        {
            // getByte yields a signed byte, so the comparison uses (byte) 0xff, and a bad byte
            // such as 0xFE is reported as -2.
            byte stuff = dec.buffer.getByte(14 + i); // end of base fixed hdr

            if (stuff != (byte) 0xff)
            {
                sink.diagnostic
                    (new DiagnosticSink.ErrorDiagnostic
                             ("pack_header stuffing byte was not 0xff", //$NON-NLS-1$
                              "at 14+"
                              + i
                              + " it was "
                              + stuff,
                              index));
                // Only the first bad stuffing byte is reported for each packet.
                break;
            }
        }
    }

    protected void assertMarker
        (DiagnosticSink sink, int expected,
         String expectedString,
         int bitOff, int bitLength)
    {
        // Shares the PES marker check, prefixing its messages with "pack_header ".
        PESPacket.assertMarker
            (sink, "pack_header ", //$NON-NLS-1$
             expected, expectedString, dec, bitOff, bitLength, index);
    }
}
