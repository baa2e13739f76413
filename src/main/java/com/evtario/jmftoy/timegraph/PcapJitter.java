/*
 * Reads a pcap capture, takes the payloads of the pcap packets that belong to one UDP edge, splits
 * them into MPEG transport packets and follows their program clock references. main chooses a mode
 * from the argument count: with an output file it writes a tab-separated table through report and
 * PrintStreamReporter; with an edge but no output file it plots a jitter graph; with only a file
 * name it opens a browser that can rescan the capture. report and reportTransportPackets share a
 * one-element offset array, so the byte count keeps running across pcap packets. PcapBundleStats
 * condenses one pcap payload into counts and the positions of its PCRs.
 */
package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.decoders.pcap.PcapHeaderDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.pcap.PacketStream;
import com.evtario.jmftoy.pi.pcap.PcapPacketIterator;
import com.evtario.jmftoy.pi.pcap.PcapPacketWrapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;

/** generate a dump of PCR related data suitable for generating
    a jitter graph.
    
    usage example:
      
        java com.evtario.jmftoy.timegraph.PcapJitter capture.pcap 10.200.47.241 50999 10.200.47.240 50999 out.txt
*/
public class PcapJitter {

    /**
     * Prints the expected arguments; the output file name is optional.
     */
    public static void usage(PrintStream ostr) {
        ostr.println("Usage:\n  java " + PcapJitter.class.getName() +
                     " file.src.pcap src.addr src_port dst.addr dst_port [ ofname.txt ]");
    }

    public static void main(String argv[]) throws IOException, DecodeException {

        String fname = null;
        PacketStream.EdgeParams ep = null;
        String ofname = null;

        // The cases fall through on purpose. Six arguments set the output name, then the edge,
        // then the file. Five arguments set the edge and the file. One argument sets only the file
        // and leaves ep null, which selects the browser. Any other count prints usage and exits
        // with status 1.
        switch (argv.length) {
        case 6:
            ofname = argv[5];
        case 5:
            ep = new PacketStream.UDPEdgeParams(argv[1],
                                     Integer.parseInt(argv[2]),
                                     argv[3],
                                     Integer.parseInt(argv[4]));
        case 1:
            fname = argv[0];
            break;
        default:
            usage(System.err);
            System.exit(1);
        }

        // The capture is opened read-only, and the finally block closes it unless raf has been
        // cleared by then.
        RandomAccessFile raf = new RandomAccessFile(fname, "r");
        try {
            FileByteSequence buffer = new FileByteSequence(raf, fname);
            PcapHeaderDecoder dec = new PcapHeaderDecoder(buffer);
            PrintStreamReporter reporter = null;
            JitterGrapher g = null;

            // Text output takes priority: when an output name is given, the table is written even
            // though a graph would also be possible.
            if (ofname != null) {
                reporter = new PrintStreamReporter(new PrintStream(new FileOutputStream(ofname)));

                // The iterator walks every record that the pcap header decoder finds, and report
                // filters them by edge.
                PcapPacketIterator iterator = new PcapPacketIterator(null, dec);
                report(iterator, ep, reporter);
            } else if (ep == null) {
                // scroll through file
                JFrame fr = new JFrame("jitter browser");

                // Each call to iterator() builds a fresh PcapPacketIterator over the same decoder,
                // so the browser can restart the scan from the first record as often as it needs.
                Iterable <PacketInterpreter.Numbered> pcapPacketList =
                    new Iterable <PacketInterpreter.Numbered>() {
                    public Iterator <PacketInterpreter.Numbered> iterator() {
                        return new PcapPacketIterator(null, dec);
                    }
                };

                fr.getContentPane().add(new JitterBrowser(fname, pcapPacketList));
                fr.pack();
                fr.setVisible(true);

                // Clearing raf keeps the finally block from closing a file that the browser still
                // reads after main returns.
                raf = null;             // left open for the browser
            } else {
                JFrame fr = new JFrame("jitter: " + fname);

                g = new JitterGrapher();
                fr.getContentPane().add(g);
                fr.pack();
                fr.setVisible(true);

                // In graph mode the scan runs on this thread after the frame is shown, and it adds
                // points to the graph as it finds them.
                PcapPacketIterator iterator = new PcapPacketIterator(null, dec);

                // build data set and register it with the graph
                new JitterBrowser.GraphScanner(iterator, ep, g).run();
            }

        } finally {
            // A failure to close is printed instead of thrown, so it cannot hide an exception
            // raised in the try block.
            try {
                if (raf != null) raf.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /** report the transport packets carried on the given edge of each pcap packet. */
    public static void report(PcapPacketIterator iterator,
                              PacketStream.EdgeParams ep,
                              PrintStreamReporter reporter) {

        // The offset is held in an array so that reportTransportPackets can advance it and the
        // next pcap packet can carry on from where it stopped. For example, if the first pcap
        // packet holds seven transport buffers of 188 bytes each, the second pcap packet starts
        // counting from 1316.
        long []offset = new long[] { 0l };

        while (iterator.hasNext()) {

            PacketInterpreter.Numbered pi = iterator.next();

            // Only PcapPacketWrapper entries carry a pcap timestamp, so other entries are skipped
            // and add nothing to the offset.
            if (pi instanceof PcapPacketWrapper) {

                PcapPacketWrapper pcap = (PcapPacketWrapper) pi;
                double pcapTimeStamp = pcap.dec.getTs();
                ByteSequence subbuf = PacketStream.PayloadsForEdge.extract(ep, pi);

                // A null payload means this pcap packet is not on the requested edge. It produces
                // no output and leaves the offset unchanged.
                if (subbuf != null) {
                    List<PacketInterpreter.Numbered> x =
                        new TransportPacketList(null,
                                                subbuf);
                    reportTransportPackets(x,
                                           pcapTimeStamp,
                                           reporter,
                                           offset);
                }
            }
        }
    }

    public static class PrintStreamReporter {

        /**
         * The format keeps at most six fraction digits and no thousands separators, so a timestamp
         * of 1234.5 prints as 1234.5, not 1,234.5. The decimal sign follows the default locale.
         */
        protected NumberFormat nf = NumberFormat.getNumberInstance();
        {
            nf.setMaximumFractionDigits(6);
            nf.setGroupingUsed(false);
        }
        protected PrintStream out;

        public PrintStreamReporter(PrintStream out) {
            this.out = out;
        }

        /**
         * Writes one line: the offset, a tab, then the pcap time, or "_" when it is null, then a
         * tab and the PCR only when a PCR is present. A null PCR therefore gives a two-column
         * line.
         */
        public void report(long offset, Double pcapTimeStamp, TimeStamp.F pcr) {
            out.println(offset  + "\t" +
                        (pcapTimeStamp == null ? "_" : nf.format(pcapTimeStamp)) +
                        (pcr == null ? "" : "\t" + pcr.toString()));
        }
    }

    public static void reportTransportPackets(List<? extends PacketInterpreter> x,
                                              double pcapTimeStamp,
                                              PrintStreamReporter reporter,
                                              long []offset) {

        // The first transport packet of each pcap packet always produces a line that carries the
        // pcap time, whether or not it has a PCR. Later packets produce a line only when they
        // carry a PCR, and that line has "_" in the time column.
        boolean first = true;

        for (PacketInterpreter pi : x) {

            if (pi instanceof MPEGTransportPacket) {
                MPEGTransportPacket pkt = (MPEGTransportPacket) pi;

                // The offset is advanced before reporting, so each line shows the byte count
                // through the end of that transport packet. For example, the very first 188-byte
                // packet of the capture is reported at 188.
                offset[0]+= pkt.decoder.buffer.getLength();

                TimeStamp.F pcr = null;
                // A decoding error in the adaptation field is printed and treated as "no PCR". The
                // packet's bytes have already been added to the offset.
                try {
                    TransportPacketAdaptationDecoder adaptation =
                        pkt.decoder.getAdaptation();
                    if (adaptation != null && adaptation.getPCRFlag()) {
                        pcr =  adaptation.getProgramClockReference();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (first) {
                    reporter.report(offset[0],
                                    pcapTimeStamp,
                                    pcr);
                    first = false;
                } else {
                    if (pcr != null) {
                        reporter.report(offset[0],
                                        null,
                                        pcr);
                    }
                }
            }
        }
    }

    /**
       Summary of one pcap packet:
       - how many transport packets in the pcap packet
       - how many bytes in the pcap packet
       - pcap timestamp
       - location index and PCR for each PCR
       - discontinuity indices
    */

    public static class PcapBundleStats {

        /**
         * Fields hold the values passed to the constructors or computed by parse.
         */
        double pcapTime;
        int byteCount;
        int nTransportPackets;
        /**
         * Null when the payload carries no PCR, not an empty array; hasPCR depends on this.
         */
        PCRGob []pcrs = null;
        int [] discontinuityIndices;

        TimeStamp.F computedPCROfFirstMPEGPacket = null;

        /**
         * Sets every field except computedPCROfFirstMPEGPacket.
         */
        public PcapBundleStats(int nTransportPackets,
                               int byteCount,
                               double pcapTime,
                               PCRGob[] pcrs,
                               int[] discontinuityIndices) {
            this.byteCount = byteCount;
            this.discontinuityIndices = discontinuityIndices;
            this.nTransportPackets = nTransportPackets;
            this.pcapTime = pcapTime;
            this.pcrs = pcrs;
        }

        /**
         * Same as the constructor above, but byteCount stays at its default of 0.
         */
        public PcapBundleStats(int nTransportPackets,
                               double pcapTime,
                               PCRGob[] pcrs,
                               int[] discontinuityIndices) {
            this.discontinuityIndices = discontinuityIndices;
            this.nTransportPackets = nTransportPackets;
            this.pcapTime = pcapTime;
            this.pcrs = pcrs;
        }

        /**
         * Splits the payload into transport packets and records their count, the payload length
         * cast to int, the timestamp and the PCRs. Discontinuity indices are left null.
         */
        public static PcapBundleStats parse(double pcapcTimeStamp, ByteSequence payload) {

            List<PacketInterpreter.Numbered> x =
                new TransportPacketList(null,
                                        payload);

            PCRGob[] pcrs =  parsePCRs(x);

            return new PcapBundleStats(x.size(),
                                       (int) payload.getLength(),
                                       pcapcTimeStamp,
                                       pcrs, 
                                       null
                                       );
        }

        /**
        given a TransportPacketList
        return an array indicating location and time of each PCR
        */

        public static PCRGob[] parsePCRs(List<PacketInterpreter.Numbered> x) {

            // The array grows by one copy for each PCR found, and it stays null if the loop finds
            // none.
            PCRGob[] pcrs = null;

            for (int idx = 0; idx < x.size(); idx++) {

                PacketInterpreter.Numbered pi = x.get(idx);

                // The list index is counted over every entry, including entries that are not MPEG
                // transport packets, so packetIndex is the position in x.
                if (pi instanceof MPEGTransportPacket) {
                    MPEGTransportPacket pkt = (MPEGTransportPacket) pi;

                    try {
                        TransportPacketAdaptationDecoder adaptation =
                            pkt.decoder.getAdaptation();
                        if (adaptation != null && adaptation.getPCRFlag()) {
                            PCRGob newGob = new PCRGob(idx,
                                                       adaptation.getProgramClockReference());
                            if (pcrs == null) {
                                pcrs = new PCRGob[] { newGob };
                            } else {
                                PCRGob[] newpcrs = new PCRGob[pcrs.length + 1];
                                System.arraycopy(pcrs, 0, newpcrs, 0, pcrs.length);
                                newpcrs[pcrs.length] = newGob;
                                pcrs = newpcrs;
                            }
                        }
                    } catch (Exception ex) {
                        // report it, interest is minimal within this application
                        ex.printStackTrace();
                    }
                }
            }
            return pcrs;
        }

        public boolean hasPCR() {
            return null != pcrs;
        }

        /**
         * Pairs a PCR with the index of its transport packet within the pcap payload.
         */
        public static class PCRGob {
            final int packetIndex;
            final TimeStamp.F pcr;

            public PCRGob(int packetIndex, TimeStamp.F pcr) {
                this.packetIndex = packetIndex;
                this.pcr = pcr;
            }

            /**
             * With 188-byte packets, index 3 maps to byte 564 of the payload.
             */
            public int offsetOfPCR() {
                // transport packets are 188 bytes long
                return packetIndex * 188;
            }
        }

    }
}
