/*
 * Command-line tool that reads a transport stream file and walks the PES packets reassembled on
 * one PID. It hex-dumps each payload whose stream ID matches, prints any other item as its class
 * name, and follows every entry with a blank line.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.PESIterator2;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;

/**
  * Individually hex dump PES packets with specified StreamID
  * belonging to a specified PID.
  */
public class HexDumpPESPayloads {
    public static void usage(PrintStream pw) {
        pw.println("usage:\n  java " 
                + HexDumpPESPayloads.class.getName() 
                + " file.mpeg pid [ streamid ]");
    }
    public static void main(String[] argv) 
        throws IOException {
        // Exactly two or three arguments are accepted: file, PID, and an optional stream ID.
        // Anything else prints usage and exits with status 1.
        if (argv.length < 2 || argv.length > 3) {
            usage(System.err);
            System.exit(1);
        }
        TransportPacketBag bag = new TransportPacketBag(argv[0],"r");
        int pid = Integer.parseInt(argv[1]);
        Integer streamID = null;
        if (argv.length > 2) streamID = Integer.parseInt(argv[2]);
        PrintWriter pw = new PrintWriter(System.out);
        Iterator<PacketInterpreter.Numbered> iter = new PESIterator2(null,bag,pid);
        while (iter.hasNext()) {
            PacketInterpreter.Numbered x = iter.next();
            if (x instanceof PESPacket) {
                PESPacket pes = (PESPacket) x;
                // With no stream ID argument, the first PES packet seen fixes it, so only that one
                // stream is dumped from then on.
                if (streamID==null) streamID = pes.getStreamID();
                if (streamID == pes.getStreamID()) {
                    ByteSequence buf = pes.getPayloadBuffer();
                    String str = HexDump.hexDump(buf);
                    pw.println(str);
                }
            } else {
                // anything other than a PES packet:
                // just print its class name.
                pw.println(x.getClass().getName());
            }
            pw.println();
        }
        // The PrintWriter wraps System.out without autoflush, so this flush is what pushes
        // buffered output out.
        pw.flush();
    }
}
