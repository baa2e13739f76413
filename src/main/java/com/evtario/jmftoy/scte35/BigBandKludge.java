/*
 * Writes a copy of an MPEG transport stream with marker messages carried in 188-byte packets on
 * the null PID 0x1fff. wrapWithMarkers adds a ProgramStart packet before the stream and a
 * ProgramEnd packet after it. placeProgramMarkers then looks up the PCR file offset for each
 * boundary time and overwrites nearby null packets in the copy with that boundary's messages. main
 * takes boundary times from a text file, places optional SCTE 35 avail splices first, then the
 * program markers, and calls finishCopy last.
 */
package com.evtario.jmftoy.scte35;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FileCopyByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.seeker.AvailEdit;
import com.evtario.jmftoy.seeker.EditList;
import com.evtario.jmftoy.seeker.GOP;
import com.evtario.jmftoy.seeker.PCRCatalog;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** Data formatter for BigBand program start/end markers, carried in the payload of null packets.
 */
public class BigBandKludge {
    
    /**
     * Selects the messages a boundary writes: START gives ProgramStart, END gives ProgramEnd, and
     * BOTH gives ProgramEnd followed by ProgramStart.
     */
    enum BoundaryType {
        BOTH, START, END
    };
    
    /**
     * One marker position, plus the id and extra bytes its ProgramStart message carries.
     */
    public static class ProgramBoundary {
     
        public TimeStamp when;
        public int uniqueProgramId;
        /**
         * Written after a one-byte length, so only the low 8 bits of its length are recorded.
         */
        public byte[] extra;
        BoundaryType boundaryType;
        
        public ProgramBoundary(TimeStamp when, int uniqueProgramId, byte[] extra, BoundaryType boundaryType) {
            super();
            this.extra = extra;
            this.uniqueProgramId = uniqueProgramId;
            this.when = when;
            this.boundaryType = boundaryType;
        }

        public byte[] programStart() {
            return BigBandKludge.programStart(uniqueProgramId, extra);
        }
        
        /**
         * The ProgramStart message is built from pos rather than from this; the only caller passes
         * the boundary itself. Order matters for BOTH: messages go into null packets in stream
         * order, so ProgramEnd lands before ProgramStart.
         */
        public byte[][] startEndMessages(ProgramBoundary pos) {
            switch(boundaryType) {
            case START:
                return new byte[][] { pos.programStart() };
            case END:
                return new byte[][] { PROGRAM_END };
            case BOTH:
                return new byte[][] { PROGRAM_END, pos.programStart() };
                
            }
            throw new IllegalStateException("unknown boundary type "+boundaryType);
        }
    }
        
        /**
         * Encoded with the platform default charset by getBytes().
         */
        private static final byte[] PROGRAM_START = "ProgramStart".getBytes();
        private static final byte[] PROGRAM_END = "ProgramEnd".getBytes();
    
        /** 
         * 
         * cmdline args: <src.mpeg> <program-boundaries.txt> [<avails.txt>]
         * 
         * <src.mpeg> -- transport stream recording
         * 
         * <program-boundaries.txt> -- times of the program markers.  Each marker must have
         * only an in point; an end marker and a start marker are placed at each one.
         *  
         * <avails.txt> -- If present, all described avails will be marked with SCTE 35 splices, 
         * in addition to the program marks.
         */
        public static void main(String argv[]) throws GOP.EmptyGOPException, IOException {
            String fname = argv[0];
            String pbFname = argv[1];
            String availFname = (argv.length < 3) ? null : argv[2];
            
            FileByteSequence orig = new FileByteSequence(new RandomAccessFile(fname, "r"), fname);
            TransportPacketBag bag_orig = new TransportPacketBag(orig);
            
            // The head ProgramStart carries id 0, and inPointsOnly numbers the timed boundaries
            // from 1.
            ByteSequence srcBuffer = wrapWithMarkers(orig, 0);
            
            File newFile = new File( Util.outputFilenameFor(fname) );
            FileCopyByteSequence fbs = new FileCopyByteSequence(srcBuffer, newFile);
            System.out.println("new file: "+newFile);
            
            // Boundary times are resolved against the original packets, while the markers
            // themselves are written through the bag over the copy.
            EditList programMarkers = PMTAddSCTE35.editListFor(bag_orig);
            PMTAddSCTE35.addAvailsFromFile(programMarkers, new FileReader(pbFname));

            // Packets found through this bag belong to the copy, so overwriting them changes the
            // new file and not the source.
            TransportPacketBag bag = new TransportPacketBag(fbs);
            
            if (availFname != null) {
                // avail markers are placed ahead of the program markers
                EditList avails = PMTAddSCTE35.editListFor(bag_orig);
                PMTAddSCTE35.addAvailsFromFile(avails, new FileReader(availFname));
                PMTAddSCTE35.placeSCTE35Splices(bag, avails.edits, false);
            }

            // Program markers are placed after any splices.
            placeProgramMarkers(bag, inPointsOnly(programMarkers.edits));
            
            fbs.finishCopy();
        }

    /**
     * Turns each in-point-only edit into a BOTH boundary with extra bytes "eggs". Ids run 1, 2, 3
     * in list order. An edit with an out point throws, and nothing is returned.
     */
    public static List<ProgramBoundary> inPointsOnly(List<AvailEdit> src) {
        ArrayList<ProgramBoundary> rval = new ArrayList<ProgramBoundary>(src.size());
        int upid = 1;
        for(AvailEdit avail : src) {
            if (avail.out != null)
                throw new IllegalArgumentException("all program markers must have only in points");
            rval.add(new ProgramBoundary(avail.in, upid++, "eggs".getBytes(), BoundaryType.BOTH));
        }
        return rval;
    }
    
    
    public static void placeProgramMarkers(TransportPacketBag bag, List<ProgramBoundary> positions) throws IOException {
        // The PMT is needed for its PCR PID, which the catalog uses to map times to file offsets.
        MPEGProgramMapTable pmt = PictureHunter.findPMT(bag, 100000);
        PCRCatalog catalog = new PCRCatalog(bag, pmt.decoder.getPCRPID());

        for(ProgramBoundary pos : positions) {
            System.out.print("marking "+pos.when);
            System.out.flush();
            // Each boundary writes one or two messages, and each message uses its own null packet.
            byte[][] messages = pos.startEndMessages(pos);
            placeBigBandKludge(pos.when, catalog, bag, messages);
            System.out.println(".");
        }
    }
    
    /** Builds a ProgramStart message: the marker text, the unique program id as four
     * big-endian bytes, one length byte and then the extra bytes.
     * 
     * @param uniqueProgramId -- numeric id of the program
     * @param extra -- trailing payload bytes
     * @return the message bytes
     */
    public static byte[] programStart(int uniqueProgramId, byte[] extra) {
        // Layout example for id 258 with "eggs": 12 marker bytes, then 00 00 01 02, then length
        // 04, then the 4 extra bytes, 21 bytes in all. The whole message must fit the 184-byte
        // packet payload, which leaves at most 167 extra bytes.
        int ml = PROGRAM_START.length;
        byte[] rval = new byte[ml + 4 + 1 + extra.length];
        System.arraycopy(PROGRAM_START, 0, rval, 0, ml);
        rval[ml+0] = (byte)(uniqueProgramId >> 24);
        rval[ml+1] = (byte)(uniqueProgramId >> 16);
        rval[ml+2] = (byte)(uniqueProgramId >>  8);
        rval[ml+3] = (byte)(uniqueProgramId >>  0);
        rval[ml+4] = (byte)extra.length;
        System.arraycopy(extra, 0, rval, ml+5, extra.length);
        return rval;
        
    }
    
    /** Produce a representation of a transport stream that includes Program Start and Program End messages
     * at the head and tail [respectively] of the stream.
     * @param orig -- transport stream data
     * @param firstProgramId -- unique program id carried by the leading Program Start message
     */
    public static ByteSequence wrapWithMarkers(ByteSequence orig, int firstProgramId) {
        FrankensteinByteSequence rval = new FrankensteinByteSequence();
        // The leading marker uses extra bytes "bacon"; the trailing one is a bare ProgramEnd.
        rval.add( fabricateBigBandKludge(programStart(firstProgramId, "bacon".getBytes())) );
        rval.add(orig);
        rval.add( fabricateBigBandKludge(PROGRAM_END) );
        return rval;
    }
    



    /**
     * Each message overwrites one collected null packet, taken in stream order. If fewer null
     * packets are found than there are messages, removeFirst throws NoSuchElementException after
     * the earlier messages have already been written.
     */
    public static void placeBigBandKludge(TimeStamp in, PCRCatalog catalog, TransportPacketBag bag, byte[]... messages)    throws IOException {
        long offset = catalog.getOffsetOfPCR(in.toD());
        LinkedList<MPEGTransportPacketDecoder> victims = collectNullPacketsBefore(bag, offset, messages.length);
        for(byte[] message : messages) {
            MPEGTransportPacketDecoder pkt = victims.removeFirst();
            AbstractByteSequence.overwrite(pkt.buffer, fabricateBigBandKludge(message));
            System.out.println("placed marker at file offset "+pkt.buffer.getTrueOffset(0L));
        }
    }


    public static LinkedList<MPEGTransportPacketDecoder> collectNullPacketsBefore(TransportPacketBag bag, long offset, int count) {
        LinkedList<MPEGTransportPacketDecoder> victims = new LinkedList<>();
        // Rounds down to a 188-byte packet boundary; for example offset 1000 becomes 940.
        offset = (offset/188)*188;
        // Scans backward from that packet. addFirst keeps the list in stream order while walking
        // backward.
        Iterator<MPEGTransportPacketDecoder> it = bag.backwardsStartingAt(offset).iterator();
        while(it.hasNext() && victims.size() < count) {
            MPEGTransportPacketDecoder pkt = it.next();
            if (suitableNullPacket(pkt)) {
                victims.addFirst(pkt);
            }
        }
        // Only if too few null packets come before the offset does the scan continue forward,
        // starting one packet later (1128 in the example) to avoid the starting packet. The result
        // can still be shorter than count if the stream runs out.
        Iterator<MPEGTransportPacketDecoder> iter = bag.iteratorStartingAt(offset+188);
        while(victims.size() < count && iter.hasNext()) {
            MPEGTransportPacketDecoder pkt = iter.next();
            if (suitableNullPacket(pkt)) {
                victims.addLast(pkt);
            }
        }
        return victims;
    }


    private static boolean suitableNullPacket(MPEGTransportPacketDecoder pkt) {
        // Only the PID is checked; any packet on 0x1fff qualifies.
        return 0x1fff == pkt.getPID();
    }

    /**
     * Builds a whole null-PID packet with the payload starting at byte 4 and the rest filled with
     * 0xff. For example, the 10-byte ProgramEnd fills bytes 4 to 13, and bytes 14 to 187 are 0xff.
     * A payload longer than 184 bytes makes arraycopy throw.
     */
    private static ByteSequence fabricateBigBandKludge(byte[] payload) {
        byte[] rval = new byte[188];
        rval[0] =                  (byte)0x47;  // sync
        rval[1] =                  (byte)0x1f;  // null packet PID
        rval[2] =                  (byte)0xff;  // null packet PID
        // This byte also leaves the scrambling bits and the continuity counter at zero.
        rval[3] =                  (byte)0x10;  // payload only, no adaptation field
        
        System.arraycopy(payload, 0, rval, 4, payload.length);
        Arrays.fill(rval, 4 + payload.length, 188, (byte)0xff);
        return new ByteArraySequence(rval);
    }
}
