/*
 * Repairs a transport stream file in place. It finds the first program map table and, for each
 * audio elementary PID, gathers the packets from that PID's last payload-unit start to the end of
 * the file. It then checks whether their joined payloads match the length declared in the PES
 * header. A mismatch, or a failure while decoding the header, makes it overwrite those packets in
 * the file with NULL packets. With no arguments it opens the ManyTool panel instead, and otherwise
 * it reports progress to a text-area writer.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.ManyTool;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;

/**
 * Writes NULL packets over a trailing audio PES whose length is wrong.
 * See {@link PrependNULLs}.
 */
public class DeleteCorruptTrailingAudioPES {

    public static void main ( String[] argv ) throws IOException {
        // With no file argument, only the GUI is shown and nothing is repaired.
        if ( argv.length < 1 ) {
            JFrame f = new JFrame( "multitool" );
            f.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
            ManyTool mt = new ManyTool( DeleteCorruptTrailingAudioPES.class );
            f.getContentPane().add( mt );
            f.pack();
            f.setVisible( true );
            return;
        }
        String ifname = argv[ 0 ];
        Writer w = JTextAreaWritable.jigger( "Un-Bork PES length" );
        PrintWriter pw = new PrintWriter( w );
        pw.println( "repairing " + ifname );
        // Opened read-write because clobberWithNullPackets writes through the buffers backed by
        // this file.
        RandomAccessFile raf = new RandomAccessFile( ifname, "rw" );
        FileByteSequence fbs = new FileByteSequence( raf, ifname );
        TransportPacketList packetList
                = new TransportPacketList( null, fbs );
        final int patience = 1000000;
        ProgramMapTableDecoder pmt = MPEGProgramMapTable.getFirstPMT(
                packetList, patience );
        // getPidInfo can hold other entry types; only element descriptors are examined, and only
        // audio ones are repaired.
        for ( Object o : pmt.getPidInfo() ) {
            if ( !(o instanceof ProgramMapTableDecoder.ProgramElementDescriptor) ) { continue; }
            ProgramMapTableDecoder.ProgramElementDescriptor elt = (ProgramMapTableDecoder.ProgramElementDescriptor)o;
            if ( elt.isAudio() ) {
                deleteCorruptTrailingAudioPES( packetList,
                        elt.getElementaryPID(), pw );
            }
        }
        pw.println( "work complete" );
    }

    /**
     * Zaps PES if length is wrong.
     */
    private static void deleteCorruptTrailingAudioPES (
            Iterable<PacketInterpreter.Numbered> packetList, int pid, PrintWriter pw )
    {
        pw.println( "scanning PES PID " + pid );

        // Sequentially accumulate successive packets of interest:
        List<MPEGTransportPacketDecoder> workspace
                = harvestTrailingPUSI( packetList, pid );
        // The list is empty when the PID never appears in the stream.
        if ( workspace.isEmpty() ) {
            pw.println( "no packets in PID " + pid );
            return;
        }

        // Concatenate (and hang on to file offset for reporting):
        long fileOffset = workspace.get( 0 ).buffer.getTrueOffset( 0 );
        FrankensteinByteSequence fbs = new FrankensteinByteSequence();
        for ( Iterator i = workspace.iterator(); i.hasNext(); ) {
            MPEGTransportPacketDecoder decoder = (MPEGTransportPacketDecoder)i.next();
            try {
                // Packets that carry only an adaptation field add nothing. A packet that throws is
                // reported and left out, which makes the joined payload shorter than the declared
                // length.
                if ( decoder.hasPayload() ) {
                    fbs.add( decoder.getPayloadBuffer() );
                }
            } catch ( Exception e ) {
                pw.println( "malfunction for transport packet at "
                        + decoder.buffer.getTrueOffset( 0 ) );
                e.printStackTrace( pw );
            }
        }

        // Check the declared PES length against the concatenated payloads:
        boolean good = false;
        try {
            ElementaryPacketDecoder dec
                    = new ElementaryPacketDecoder( fbs, ElementaryPacketDecoder.MAGIC_PUSI );
            // PES_packet_length counts the bytes after the 6-byte header (3-byte start code
            // prefix, stream id and the 2-byte length). A declared length of 2000 therefore
            // expects 2006 payload bytes in total.
            if ( fbs.getLength() != (6 + dec.getPESPacketLength()) ) {
                pw.println( "wrong length for trailing audio PES starting at "
                        + fileOffset );
                clobberWithNullPackets( workspace, pw );
            } else {
                good = true;
            }
        } catch ( Exception e ) {
            pw.println( "malfunction while inspecting PES packet at "
                    + fileOffset );
            e.printStackTrace();
        }

        // No? Then sorry, dude:
        if ( !good ) {
            pw.println( "writing null packets onto defective trailing audio PES" );
            clobberWithNullPackets( workspace, pw );
        } else {
            pw.println( "PID " + pid + " appears to have a clean PES end" );
        }
    }

    /**
     * Walks the whole list. Each payload-unit start on the PID clears the list, so the result
     * holds the last unit start and every later packet of that PID. For PID packets P1(start) P2
     * P3(start) P4 it returns [P3, P4]. If no packet ever starts a unit, all of the PID's packets
     * are returned.
     */
    public static List<MPEGTransportPacketDecoder> harvestTrailingPUSI (
             Iterable<PacketInterpreter.Numbered> packetList, int pid )
    {
        List<MPEGTransportPacketDecoder> workspace
                = new ArrayList<MPEGTransportPacketDecoder>();
        lp_packets: for ( Iterator i = packetList.iterator(); i.hasNext(); ) {
            PacketInterpreter.Numbered numbered = (PacketInterpreter.Numbered)i.next();
            // Entries that are not transport packets, such as undecodable data, are skipped.
            if ( !( numbered instanceof MPEGTransportPacket ) ) {
                continue lp_packets;
            }
            MPEGTransportPacket pkt = (MPEGTransportPacket)numbered;
            if ( pid != pkt.getPID() ) {
                continue lp_packets;
            }
            if ( pkt.decoder.getPayloadUnitStartIndicator() ) {
                // begin a new workspace:
                workspace.clear();
            }
            workspace.add( pkt.decoder );
        }
        return workspace;
    }

    /**
     * Replaces each listed packet's bytes with PrependNULLs.NULLPacket. An I/O failure on one
     * packet is reported, and the loop goes on to the rest.
     */
    public static void clobberWithNullPackets (
                                                      List<MPEGTransportPacketDecoder> workspace, PrintWriter pw ) {
        for ( Iterator i = workspace.iterator(); i.hasNext(); ) {
            MPEGTransportPacketDecoder decoder = (MPEGTransportPacketDecoder)i.next();
            try {
                AbstractByteSequence.overwrite( decoder.buffer, new ByteArraySequence( PrependNULLs.NULLPacket ) );
            } catch ( IOException e ) {
                pw.println( "malfunction while writing NULL packet at "
                        + decoder.buffer.getTrueOffset( 0 ) );
                e.printStackTrace( pw );
            }
        }
    }

}
