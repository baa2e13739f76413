/*
 * Builds a constant-bit-rate MPEG transport stream from video and audio access units by giving
 * each PID, plus a final NULL bin, a share of the packet slots in proportion to its bit rate. The
 * constructor fabricates the PAT and PMT payloads, gives every PID a BinAssignerPlus over one
 * shared rate array, and preloads one PAT and one PMT packet ahead of virtual packet 0. Packets
 * are placed in transportQueue by stream-wide (virtual) index through setTransportPacketAt, and
 * empty slots stay null. The video path flushes only once missingBaselinePCR has fixed a baseline
 * PCR. Flushing stamps each slot with a PCR derived from its position and the bit rate, sends NULL
 * packets for empty slots, and retires the sent packets from the queue head.
 */
package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.decoders.PATCommonDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.decoders.descriptors.MaximumBitrateDescriptorDecoder;
import com.evtario.jmftoy.repair.PrependNULLs;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * A transport multiplexer that interleaves the PAT, the PMT and the
 * given elementary streams into a constant bit rate transport stream.
 */
public class TransportMultiplexer implements M2VideoRepacketizer.AccessUnitSink {
    /**
     * Sentinel a PIDGob's earliestFileStart can return to say it has no opinion on the baseline
     * PCR; missingBaselinePCR compares it by reference, so an equal but distinct TimeStamp does
     * not count as the sentinel.
     */
    public final static TimeStamp MAGIC_DO_NOT_CARE_TIMESTAMP = new TimeStamp(-7L);

    /**
     * Bits per second: PCROfPacket divides bit counts by it to get 90 kHz ticks, and the NULL
     * bin's rate is this minus every other bin's rate.
     */
    int transportBitRate;
    /**
     * Keyed by PID number and iterated in ascending PID order, which fixes the order of elementary
     * stream entries in the PMT and the order of the scans in minimumPacketCursor and
     * missingBaselinePCR.
     */
    Map<Integer, PIDGobPlus> allPids = new TreeMap<Integer, PIDGobPlus>();
    
    /**
     * Raw index 0 holds virtual packet retiredPacketCount; a null slot means no PID claimed that
     * position, so it is sent as a NULL packet.
     */
    ArrayList<ByteSequence> transportQueue = new ArrayList<ByteSequence>();
    
    /**
     * The number of bytes we have generated, counting ahead past the end of
     * the transportQueue.
     */
    long ghostBytes  = 0; 
    
    /**
     * The PCR of the first sample we will create.  This is
     * also the PCR target for all packets pushed off the
     * queue in the absence of better information.
     */
    Long baselinePCR = null;
    
    /** 
     * This is how many packets we have ever retired.  Various queue
     * indexes have to be offset by this amount to get their true index
     * in the hypothetical stream of packets we have ever made.  This value
     * always counts whole packets.
     */
    protected int retiredPacketCount = 0;
    
    /**
     * Stays true until the first packet carrying an adaptation field is flushed; that packet gets
     * the discontinuity indicator, and the flag is also passed to the sink with each non-NULL
     * packet.
     */
    boolean firstPCR = true;
    
    /**
     * PAT section passed through fabAddPointerField with a pointer value of 0, ready to be the
     * payload of a single transport packet.
     */
    ByteSequence PAT_payload;
    
    /**
     * PID that carries the PMT; the PAT fabricated in the constructor points to it.
     */
    int PMTPid;

    /**
     * PMT section built once in the constructor and handed unchanged to addMoreSI on each
     * insertSITables call.
     */
    ByteSequence PMT_payload;
    
    private PacketSink sink;
    
    /**
     * PES stream id for audio access units; sendAudioAccessUnit reads it for each unit, so a
     * change affects only units sent afterwards.
     */
    public int audioStreamID = 0xbd;
    
    /**
     * Rates are in bits per second. Bins are numbered in a fixed order: PAT 0, PMT 1, then the
     * streams in argument order. This matches the layout of computeSymbolRateArray, so each
     * BinAssignerPlus is given its own index into the shared rate array.
     */
    public TransportMultiplexer(PacketSink sink,
                                int transportRate,
                                int patBitRate,
                                int PMTPid, int pmtBitRate,
                                int PCR_PID,
                                PIDGob...streams) {
        this.sink = sink;
        this.transportBitRate = transportRate;
        this.PMTPid = PMTPid;
         PIDGob PATPidGob = new PIDGobForSI(0, patBitRate);
         PIDGob PMTPidGob = new PIDGobForSI(PMTPid, pmtBitRate);
         
         // One rate per bin plus a trailing NULL bin that absorbs whatever bandwidth is left over.
         int [] symbolRates = computeSymbolRateArray(transportBitRate,
                                                     patBitRate,
                                                     pmtBitRate,
                                                     streams);

         int binIdx = 0;
         allPids.put(PATPidGob.PID, new PIDGobPlus(new BinAssignerPlus(symbolRates,
                                                                       binIdx++,
                                                                       this),
                                                   PATPidGob));
         allPids.put(PMTPidGob.PID, new PIDGobPlus(new BinAssignerPlus(symbolRates,
                                                                       binIdx++,
                                                                       this),
                                                   PMTPidGob));
         for(PIDGob pg : streams) {
             allPids.put(pg.PID, new PIDGobPlus(new BinAssignerPlus(symbolRates,
                                                                    binIdx++,
                                                                    this),
                                                pg));
         }
         try {
             PAT_payload = PATCommonDecoder.fabAddPointerField(0,
                                                               PASectionDecoder.fabricate(this.PMTPid));
             List<ByteSequence> programElements = new ArrayList<ByteSequence>();
             for(Map.Entry<Integer, PIDGobPlus> en : allPids.entrySet()) {
                 // Each PIDGob supplies its own PMT entry; a null return leaves that PID out of
                 // the PMT.
                 ByteSequence elt = en.getValue().wrapper.fabricatePMTElement(en.getKey());
                 if(null != elt) {
                     programElements.add(elt);
                 }
             }
             ByteSequence[] programElements_ = programElements.toArray(new ByteSequence[programElements.size()]);
             // The PMT's program-level descriptor advertises the total transport rate.
             ByteSequence maxBitRate = MaximumBitrateDescriptorDecoder.fabricate(transportBitRate);
             PMT_payload = ProgramMapTableDecoder.fabricate(1,
                                                            0,
                                                            0,
                                                            0,
                                                            PCR_PID,
                                                            new ByteSequence[] {maxBitRate},
                                                            programElements_);
             // The pointer field is added only after the PMT section is complete, the same way as
             // for the PAT payload.
             PMT_payload = PATCommonDecoder.fabAddPointerField(0, PMT_payload);
         } catch(IOException e) {
             throw new UndeclaredThrowableException(e);
         }
         // Must run after both payloads exist, because it packetizes them into the head of the
         // queue.
         preloadSI();
    }

    /**
     * Builds the usual pair of one video and one AC-3 audio stream for the constructor's varargs;
     * the third VideoPIDGob argument evaluates to 57344.
     */
    public static PIDGob[] clicheStreams(int videoPid,
                                         int videoBitRate,
                                         int audioPid,
                                         int audioBitRate) {
        PIDGob videoGob = new VideoPIDGob(videoPid,
                                      videoBitRate,
                                      Math.max(57344, 21000));
        PIDGob audioGob = new AudioPIDGob.AC3(audioPid, audioBitRate);
        return new PIDGob[] { videoGob, audioGob };
    }

    /**
     * Layout: index 0 PAT, 1 PMT, 2 to n+1 the streams, and last the NULL bin. Example: transport
     * 1,000,000 with PAT 15,000, PMT 15,000 and streams 600,000 and 200,000 gives {15000, 15000,
     * 600000, 200000, 170000}. If the PIDs ask for more than the transport rate, the NULL entry
     * goes negative, and the BinAssigner constructor clamps it to 0.
     */
    public static int[] computeSymbolRateArray(int transportBitRate,
                                                int patBitRate,
                                                int pmtBitRate,
                                                PIDGob... pgs) {
        int [] symbolRates = new int[2 + pgs.length + 1];
        int i = 0;
        symbolRates[i++] = patBitRate;
        symbolRates[i++] = pmtBitRate;
        for(PIDGob entry : pgs) {
            symbolRates[i++] = entry.bitRate;
        }
        int nullRate = transportBitRate;
        for(int j = 0; j < i; j++) {
            nullRate -= symbolRates[j];
        }
        symbolRates[i] = nullRate;
        return symbolRates;
    }
    
    /**
     * PMT entry for the video PID with stream type 2 and a fixed three-byte descriptor block; the
     * checked IOException is rethrown unchecked.
     */
    public static ByteSequence PED_MPEG2Video(int videoPid) {
        try {
            ByteSequence vidDescriptors = new ByteArraySequence( new byte[] {
                6, 1, 2
            });
            return ProgramMapTableDecoder.ProgramElementDescriptor.construct(videoPid, 2, vidDescriptors);
        } catch(IOException e) {
             throw new UndeclaredThrowableException(e, "impossible");
        }
    }

    /**
     * PMT entry with stream type 0x1b and no descriptors.
     */
    public static ByteSequence PED_H264Video(int videoPid) {
        return ProgramMapTableDecoder.ProgramElementDescriptor.construct(videoPid, 0x1b);
    }

    /**
     * PMT entry with stream type 4 and no descriptors.
     */
    public static ByteSequence PED_MPEGAudio(int audioPid) {
        ByteSequence aud = ProgramMapTableDecoder.ProgramElementDescriptor.construct(audioPid, 4);
        return aud;
    }
    
    /**
     * PMT entry with stream type 0x81 and a fixed eleven-byte descriptor block.
     */
    public static ByteSequence PED_AC3(int audioPid) {
        try {
            ByteSequence audDescriptors = new ByteArraySequence( new byte[] {
                (byte) 5, 4, (byte) 'A', (byte) 'C',
                (byte) '-' , (byte) '3', (byte) 0x81, 3,
                8, 40, (byte) 165
            });
            return ProgramMapTableDecoder.ProgramElementDescriptor.construct(audioPid,
                                                                             0x81,
                                                                             audDescriptors);
        } catch(IOException e) {
            throw new UndeclaredThrowableException(e, "impossible");
        }
    }
    
    /**
     * Packetizes the PAT and then the PMT into the first two queue slots, each as one packet with
     * payload unit start set, and advances each SI PID's continuity counter by one.
     */
    private void preloadSI() {
        try {
            // Key 0 is the PAT gob, which the constructor registers under PATPidGob.PID.
            PIDGob si = allPids.get(0).wrapper;
            ByteSequence pkt = MPEGTransportPacketDecoder.fabricate(true,
                                                                    false,
                                                                    0,
                                                                    si.continuityCounter++,
                                                                    null,
                                                                    this.PAT_payload,
                                                                    255);
            transportQueue.add(pkt);
            si = allPids.get(PMTPid).wrapper;
            pkt = MPEGTransportPacketDecoder.fabricate(true,
                                                       false,
                                                       PMTPid,
                                                       si.continuityCounter++,
                                                       null,
                                                       this.PMT_payload,
                                                       255);
            transportQueue.add(pkt);
        } catch(IOException e) {
            throw new UndeclaredThrowableException(e, "inconceivable");
        }
        // the two preloaded SI packets come before virtual packet #0
        retiredPacketCount = -2;
    }
    
    /**
     * One coded access unit awaiting packetization; cursor counts the bytes of buffer already
     * taken, and consumedFully and sumPayloadBytesAvailable read it.
     */
    public static class AccessUnit {
        ByteSequence buffer;
        TimeStamp pts;
        TimeStamp dts;
        final int pid;
        final int streamID;
        public long cursor;
        public AccessUnit(int pid,
                          int streamID,
                          TimeStamp pts,
                          TimeStamp dts,
                          ByteSequence buffer) {
            // PTS is required because logicalDTS falls back to it when no DTS is given; DTS may be
            // null.
            if(null == pts) {
                throw new NullPointerException("PTS may not be null");
            }
            this.pts = pts;
            this.dts = dts;
            this.pid = pid;
            this.streamID = streamID;
            this.buffer = buffer;
            cursor = 0;
        }
        public TimeStamp logicalDTS() {
            return dts == null ? pts : dts;
        }
        /**
         * Joins a PES header built from the stream id, PTS and DTS with the access unit's bytes as
         * one FrankensteinByteSequence.
         */
        ByteSequence videoPESPacket() {
            FrankensteinByteSequence pesPacket = new FrankensteinByteSequence();
            byte [] header = ElementaryPacketDecoder.fabricateHeader(streamID,
                                                                     0,
                                                                     pts,
                                                                     dts);
            pesPacket.add(new ByteArraySequence(header));
            pesPacket.add(buffer);
            return pesPacket;
        }
        /**
         * Counts the transport packets for this access unit's PES packet,
         * assuming no transport-level padding.
         * @param nPCRs the number of PCRs carried in the packets
         * @return the packet count
         */
        public int videoTransportPacketCount(int nPCRs) {
            // Builds a throwaway Packetizer; continuity counter 0 does not matter because only
            // packetCount is read.
            return new Packetizer(pid, 0, videoPESPacket(), nPCRs).packetCount();
        }
        /**
         * 
         * @param bitRate the bit rate used to estimate the number of PCRs
         * @return the estimated number of transport bytes
         */
        public long estimateVideoByteCount(int bitRate) {
            int nPCRs = estimateNeededPCRs(bitRate);
            int PESHeaderLength = ElementaryPacketDecoder.computeHeaderSize(streamID,
                                                                            pts,
                                                                            dts);
            // Each PCR costs 8 bytes of adaptation field, the same allowance that
            // Packetizer.packetCount makes.
            long payloadPlusAdaptation = buffer.getLength() + PESHeaderLength + 8 * nPCRs;
            
            // Example: a 10,000-byte unit with a 14-byte PES header and one PCR needs 10,022
            // bytes, so ceil(10022 / 184) = 55 packets, and 55 × 188 = 10,340 bytes.
            long nTransportPackets = (long) Math.ceil(payloadPlusAdaptation / 184.);
            return 188L * nTransportPackets;
        }
        /**
         * One PCR for each started 0.1 s the unit takes to arrive at bitRate; the added 0.1
         * interval makes the result at least 1 for any non-negative length and positive rate.
         * Example: 50,000 bytes at 4,000,000 bps is 0.1 s, so ceil(1.0 + 0.1) = 2; 10,000 bytes
         * gives ceil(0.2 + 0.1) = 1.
         */
        public int estimateNeededPCRs(int bitRate) {
            double seconds = buffer.getLength() * 8. / bitRate;
            double maxPCRInterval = 0.1;
            
            // one will be needed at the beginning, so round up
            // the seconds division to the next 0.1 second or so.
            return (int) Math.ceil(seconds / maxPCRInterval + .1);
        }
        /**
         * Duration of one 188-byte packet at the given rate; at 1,504,000 bps that is 0.001 s.
         */
        public static TimeStamp.D getPad(int bitsPerSecond) {
            return TimeStamp.D.fromSeconds((double) 8 * 188 / bitsPerSecond);
        }
        /**
         * True once cursor is past the last byte, and also for an empty buffer at cursor 0.
         */
        public boolean consumedFully() {
            return !buffer.hasByteAt(cursor);
        }
        
        public long getAUSize() {
            return buffer.getLength();
        }
    }

    /**
     * Tracks how full a decoder buffer must be just before the unit decoded at DTS. The hard level
     * starts at the unit's own size, and the soft level starts at the caller's estimate. adjustFor
     * carries the needs of the following unit back into this one.
     */
    public static class BufferLevel {
        
        public int softBytesFull;
        public int hardBytesFull;
        public final int accessUnitSize;
        
        public final TimeStamp DTS;
        public BufferLevel(int accessUnitSize, int softBytesFull, TimeStamp DTS) {
            this.accessUnitSize = accessUnitSize;
            this.softBytesFull = softBytesFull;

            this.DTS = DTS;
            hardBytesFull = accessUnitSize;
        }
        /**
         * Example: a 20,000-byte unit with target 30,000 gives max(20000, 30000 + 10000) = 40,000;
         * the result never drops below the unit size.
         */
        public static int bytesFull(int accessUnitSize, int targetBufferLevel) {
            return Math.max(accessUnitSize,
                            targetBufferLevel + accessUnitSize / 2); // slop
        }
        /**
         * Part of the soft level that must already be present at prevDTS, given that at most
         * maxBytesSince can arrive in between; a negative result means nothing is needed.
         */
        public int prevBytesEmpty(double bitsPerSecond,
                                  TimeStamp prevDTS) {
            double maxBytes = maxBytesSince(bitsPerSecond,
                                            prevDTS);
            return (int) Math.ceil(softBytesFull - maxBytes);
        }
        public int prevBytesEmptyHard(double bitsPerSecond,
                                      TimeStamp prevDTS) {
            double maxBytes = maxBytesSince(bitsPerSecond,
                                            prevDTS);
            return (int) Math.ceil(hardBytesFull - maxBytes);
        }
        
        /**
         * DTS difference in 90 kHz ticks, converted to seconds and then to bytes. Example: 3003
         * ticks at 8,000,000 bps is about 0.0334 s, or about 33,367 bytes.
         */
        public double maxBytesSince(double bitsPerSecond,
                                    TimeStamp prevDTS) {
            long pcrs = DTS.minus(prevDTS);
            double seconds = pcrs / 90000.0;
            double maxBytes = seconds * bitsPerSecond / 8.;
            return maxBytes;
        }
        /**
         * Modify self to reflect the buffer level contributions of the next
         * access unit.
         * 
         * @param after the next access unit in this stream
         * @param bitsPerSecond how fast the stream is coming in
         * @param kludge how big we have to fudge for jitter
         * @return true if anything was adjusted to compensate
         */
        public boolean adjustFor(BufferLevel after,
                                 int bitsPerSecond,
                                 int kludge) {
            double seconds = (after.DTS.minus(DTS)) / 90000.0;
            // Bytes that can arrive between this unit's DTS and the next one's, rounded down so
            // the carried requirement is not understated.
            int fill = (int) Math.floor(bitsPerSecond * seconds / 8);

            boolean rval = false;
            
            // What the next unit still needs beyond fill, clamped at zero, plus this unit and the
            // jitter allowance. Example: after.hard 50,000, fill 33,366, size 20,000 and kludge
            // 1,000 give 16,634 + 21,000 = 37,634, which replaces a smaller hardBytesFull and
            // makes the result true.
            int hardFromAfter = Math.max(0,
                                         after.hardBytesFull - fill) + accessUnitSize + kludge;
            if(hardFromAfter > hardBytesFull) {
                rval = true;
                hardBytesFull = hardFromAfter;
            }
            // The soft level is carried back only from a larger following unit, and unlike the
            // hard path, its difference is not clamped at zero.
            if(after.accessUnitSize > accessUnitSize) {
                int softFromAfter = after.softBytesFull - fill + accessUnitSize;
                if(softFromAfter > softBytesFull) {
                    softBytesFull = softFromAfter;
                    rval = true;
                }
            }
            return rval;
        }
        /**
         * The level to aim for is the higher of the two requirements.
         */
        public int targetBufferLevel() {
            return Math.max(softBytesFull, hardBytesFull);
        }
    }
    
    
    /**
     * Cuts one payload, such as the PES packet from AccessUnit.videoPESPacket, into 188-byte
     * transport packets for a single PID. The continuity counter goes up by one per packet, and
     * nPCRs of the packets carry a placeholder PCR.
     */
    public static class Packetizer implements Iterator<ByteSequence> {
        int pid;
        protected final int nPCRs;
        
        int continuityCounter;
        ByteSequence payload;
        int cursor = 0;
        int PCRsSoFar = 0;
        public Packetizer(int pid,
                          int continuityCounter,
                          ByteSequence payload, int nPCRs) {
            this.continuityCounter = continuityCounter;
            this.payload = payload;
            this.pid = pid;
            this.nPCRs = nPCRs;
            // An impossible PCR count is only reported as a stack trace, and construction goes on;
            // counts of 0 or 1 are never reported.
            if(nPCRs > 1 && nPCRs > packetCount()) {
                new IllegalStateException(nPCRs + ">" + packetCount() + "how did this happen?").printStackTrace();
            }
        }
        /**
         * Each PCR counts as 8 adaptation bytes against a 184-byte packet payload, and the total
         * is divided rounding up. Example: 1,000 payload bytes with 2 PCRs is 1,016 bytes, so 6
         * packets.
         */
        public int packetCount() {
            int nonHeaderCount =
                8 * nPCRs // adaptation 
                + (int) payload.getLength();
            
            final int maxTransportPayload = 184; 
            return (nonHeaderCount + maxTransportPayload - 1) / maxTransportPayload;
        }
        /**
         * Ends when cursor passes the last payload byte, so an empty payload yields no packets.
         */
        public boolean hasNext() {
            return payload.hasByteAt(cursor);
        }
        public ByteSequence next() {
            if(!hasNext()) {
                throw new NoSuchElementException("ran out of payload");
            }
            // try to spread out PCRs in the stream
            int PCRSpan =
                (int) (cursor * nPCRs / payload.getLength());
                
            ByteSequence adaptation;
            // A PCR goes out whenever the cursor has reached the next equal fraction of the
            // payload. Example: 1,000 bytes and 2 PCRs give span 0 for cursor 0 to 499 and span 1
            // from 500 on, so the first packet carries a PCR, and so does the first packet that
            // starts at or after byte 500.
            if(PCRSpan >= PCRsSoFar) {
                // The PCR value here is only a placeholder; it is
                // overwritten with the real one when the packet is
                // flushed to the sink.
                adaptation =
                    TransportPacketAdaptationDecoder.fabricate(false, // no discont indicator
                                                               false, // no random access
                                                               false, // not an ESPI
                                                               1.00667);
                PCRsSoFar++;
            } else {
                adaptation = null;
            }
            // Adaptation bytes reduce the room left for payload in this packet.
            int maxTransportPayload = 
                184
                - (int) (adaptation == null
                        ? 0
                        : adaptation.getLength());
            // Takes a full share if the payload still has a byte at the end of that share,
            // otherwise the remainder; only the final packet can be short.
            int count =
                payload.hasByteAt(cursor + maxTransportPayload - 1)
                ? maxTransportPayload
                : (int) (payload.getLength() - cursor);
            ByteSequence subPayload = new Subsequence(payload, cursor, count);
            try {
                // Payload unit start is set only for the packet that begins at cursor 0.
                ByteSequence rval =
                    MPEGTransportPacketDecoder.fabricate(cursor == 0,
                                                         false,
                                                         pid,
                                                         continuityCounter++,
                                                         adaptation,
                                                         subPayload,
                                                         -1);
                // cursor advances only after fabrication succeeds, so a failed packet leaves the
                // position unchanged.
                cursor += count;                            
                return rval;
            } catch(IOException e) {
                throw new UndeclaredThrowableException(e);
            }
        }
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    public static void videoDebugPrint(String msg) {
    }
    /**
     * Hands out slots to bins in proportion to their rates while spreading each bin's slots
     * evenly. Each call credits every counter with its rate, picks the largest counter (the lowest
     * index wins ties), and debits the winner by the total rate, so the counters' sum stays
     * constant. Example: rates {1, 3} start at {4, 4} and yield 1, 0, 1, 1, returning to {4, 4}
     * after four calls.
     */
    public static class BinAssigner {
        /** 
         * The rate of each symbol (bin).
         */
        int [] symbolRates;
        /**
         * Running credit per bin; each starts at totalRate.
         */
        int [] counters;
        int totalRate;

        /**
         * Debug field, the number of symbols handed out so far, minus one.
         */
        int packetCursor = -1;

        
        public BinAssigner(int... symbolRates) {
            // The caller's array is kept, not copied, so the clamp below writes zeros into it.
            this.symbolRates = symbolRates;
            totalRate = 0;
            for(int i = 0; i < symbolRates.length; i++) {
                if(symbolRates[i] < 0) {
                    symbolRates[i] = 0;
                }
                totalRate += symbolRates[i];
            }
            counters = new int[symbolRates.length];
            for(int i = 0; i < counters.length; i++) {
                counters[i] = totalRate;
            }
        }
        
        public int nextSymbol() {
            for(int i = 0; i < symbolRates.length; i++) {
                counters[i] += symbolRates[i];
            }
            int rval = indexMaxCounter();
            counters[rval] -= totalRate;
            packetCursor++;
            return rval;
        }
        private int indexMaxCounter() {
            int rval = 0;
            for(int i = 1; i < counters.length; i++) {
                if(counters[i] > counters[rval]) {
                    rval = i;
                }
            }
            return rval;
        }
        /**
         * Command line test harness for BinAssigner.
         * Example:  $0 0 2 3 5 7
         * @param argv
         */
        public static void main (String [] argv) {
            // Reads the bin to watch, then the rates, and loops forever, printing 3 plus
            // packetCursor each time that bin is chosen.
            int targeSymbol = Integer.parseInt(argv[0]);
            final int [] symbolRates = new int[argv.length - 1];
            for(int i = 0; i < symbolRates.length; i++) {
                symbolRates[i] = Integer.parseInt(argv[1 + i]);
            }
            BinAssigner x = new BinAssigner(symbolRates);
            while(true) {
                int s = x.nextSymbol();
                if(s == targeSymbol) {
                    System.out.println(3 + x.packetCursor);
                }
            }
        }
    }
    
    /**
     * Pairs one transport packet with a decode timestamp.
     */
    public static class TimedByteSequence {
        public ByteSequence buffer;
        public TimeStamp.D dts;
        public TimedByteSequence(ByteSequence buffer, TimeStamp.D dts) {
            this.buffer = buffer;
            this.dts = dts;
        }
        
        public int getPESPayloadLength()
        throws DecodeException, IOException {
            MPEGTransportPacketDecoder dec =
                new MPEGTransportPacketDecoder(buffer);
            int nPayloadBytes;
            // When a PES packet starts in this transport packet, its header is subtracted so only
            // elementary stream bytes count; a continuation packet's payload counts in full.
            if(dec.getPayloadUnitStartIndicator()) {
                ElementaryPacketDecoder pesDec =
                    new ElementaryPacketDecoder(dec.getPayloadBuffer(), true);
                nPayloadBytes = dec.getPayloadLength() - pesDec.getHeaderLength();
            } else {
                nPayloadBytes = dec.getPayloadLength();
            }
            return nPayloadBytes;
        }
    }
    
    /**
     * Lowest virtual index not yet final: the end of the queue, lowered to any PIDGob's finalized
     * cursor. The video path flushes every slot below it.
     */
    private int minimumPacketCursor() {
               int rval = transportQueue.size() + retiredPacketCount;
               for(Map.Entry<Integer, PIDGobPlus> en : allPids.entrySet()) {
                   if(rval > (en.getValue().wrapper).getFinalizedCursor()) {
                       rval = (en.getValue().wrapper).getFinalizedCursor();
                   }
               }
               return rval;
    }
    /**
     * Make sure we are one packet bigger than the target size in index space
     * (raw packets in queue).
     * 
     * <p>This method is to be called only on queues that contain raw
     * packets.
     * 
     * @param rawIdx
     */
    private void expandTransportQueue(final int rawIdx) {
        // Pads the queue with null slots, which flushPacketQueue later sends as NULL packets;
        // capacity is reserved 1000 slots ahead so repeated growth is rarer.
        if(rawIdx >= transportQueue.size()) {
            try {
                transportQueue.ensureCapacity(rawIdx + 1000);
                while(transportQueue.size() < rawIdx + 1) {
                    transportQueue.add(null);
                }
            } catch(OutOfMemoryError e) {
                System.err
                    .println("exploded during expandTransportQueue(" + rawIdx + ")");
                e.printStackTrace();
            }
        }
    }
    /**
     * Sends the first nPackets queue slots in order, each stamped with the PCR its position
     * implies, then retires them. PCRs must be computed before ghostBytes grows and before the
     * head is chopped, because PCROfPacket reads both. A baseline PCR must already exist, or
     * PCROfPacket throws.
     */
    private void flushPacketQueue(int nPackets) {
        if(nPackets < 1) return;
        try {
            for(int rawIdx = 0; rawIdx < nPackets; rawIdx++) {
                final int virtualIdx = rawIdx + retiredPacketCount;
                ByteSequence pkt = transportQueue.get(rawIdx);
                
                final TimeStamp.F currentPcr = PCROfPacket(virtualIdx);

                if(pkt == null) {
                    // empty slots go out as NULL packets
                    pkt = new ByteArraySequence(PrependNULLs.NULLPacket);
                    sink.sendPacket(pkt, currentPcr, false);
                    continue;
                }
                
                 final MPEGTransportPacketDecoder dec = new MPEGTransportPacketDecoder(pkt);
                 
                // Only packets with an adaptation field can carry a PCR, and any PCR there is
                // overwritten with the position-derived value when its flag is set.
                if(dec.hasAdaptation()) {
                    TransportPacketAdaptationDecoder adaptation =
                        dec.getAdaptation();
                    if(firstPCR) {
                        // the first packet with an adaptation field
                        // gets a discontinuity marker.
                        adaptation.setDiscontinuityIndicator(true);
                        firstPCR = false;
                    }
                    if(adaptation.getPCRFlag()) {
                        adaptation.setProgramClockReference(currentPcr);
                    }
                }
                // firstPCR is read after the adaptation update, so it is true only for packets
                // before the first adaptation-bearing one, and that packet itself is sent with
                // false.
                sink.sendPacket(pkt, currentPcr, firstPCR);
            }
            
            // ghostBytes grows by exactly what is about to be chopped, so ghostBytes + rawIdx ×
            // 188 stays fixed for every packet still queued, and their PCRs do not change.
            ghostBytes += nPackets * 188;
            // transportBitRate bytes are 8 seconds of stream; move the
            // baseline PCR forward by that much
            if(ghostBytes > transportBitRate) {
                ghostBytes -= transportBitRate;
                // 8 seconds at 90,000 ticks per second is 720,000 ticks, so this rebase leaves
                // every later PCROfPacket result unchanged.
                baselinePCR += 720000L;
            }
            // since we have written nPackets of them, scrap them
            chopTransportQueueHead(nPackets);
        } catch(IOException e) {
            throw new UndeclaredThrowableException(e);
        } catch(DecodeException e) {
            throw new UndeclaredThrowableException(e);
        }
    }
    
    public void debug(String str) { } 

    /**
     * Pairs a PID's stream state with the slot assigner for that PID's bin; both are fixed at
     * construction.
     */
    public static class PIDGobPlus {
        public final PIDGob wrapper;
        public final BinAssignerPlus binAssigner;
        public PIDGobPlus(BinAssignerPlus binAssigner,
                          PIDGob wrapper) {
                this.binAssigner = binAssigner;
                this.wrapper = wrapper;
            
        }
        
    }
    /**
     * Computes the PCR of a packet from its position in the stream and
     * the transport bit rate.
     * 
     * @param virtualIdx the packet index counted over the whole stream
     * @return the PCR of that packet
     */
    public TimeStamp.F PCROfPacket(int virtualIdx) {
        // The packet's byte offset from the baseline is ghostBytes plus its raw offset; this is
        // converted to bits and then to 90 kHz ticks at the transport rate. Example: baseline 0,
        // ghostBytes 0 and raw index 10 at 1,504,000 bps give 15,040 bits, or 900 ticks.
        final int rawIdx = virtualIdx - retiredPacketCount;
        if(baselinePCR == null) {
            throw new IllegalStateException("called PCROfPacket before we have chosen a baseline PCR");
        }
        final long bits = (ghostBytes + (rawIdx) * 188) * 8; // relative transport bit number
        final TimeStamp.F currentPcr =
            new TimeStamp.F(baselinePCR
                            + bits
                            * 90000.0
                            / (double) transportBitRate);
        return currentPcr;
    }
    
    /**
     * Returns true while the baseline cannot be chosen: any PID whose earliest start is still null
     * keeps it pending. Otherwise the earliest start that is not the sentinel becomes baselinePCR,
     * and every later call returns false at once. If every PID answers with the sentinel, the
     * method throws.
     */
    public boolean missingBaselinePCR() {
        if(baselinePCR != null) return false;
        TimeStamp min = null;
        for(Map.Entry<Integer, PIDGobPlus> en : allPids.entrySet()) {
            TimeStamp x = en.getValue().wrapper.earliestFileStart();
            if(null == x) {
                return true;
            }
            if(x == MAGIC_DO_NOT_CARE_TIMESTAMP) {
                continue;
            }
            if(min == null) {
                min = x;
            } else if(!x.lt(min)) {
                continue;
            } else {
                min = x;
            }
        }
        if(min == null) {
            throw new IllegalStateException("None of our PIDGobs cares what the starting PCR is.");
        }
        baselinePCR = min.asLong();
        return false;
    }

    protected synchronized void setTransportPacketAt(final int virtualIdx,
                                                     ByteSequence pkt) {
       // The virtual index must not be below retiredPacketCount, because those packets are already
       // sent and a negative raw index fails in the list.
       final int rawIdx = virtualIdx - retiredPacketCount;
       expandTransportQueue(rawIdx);
       transportQueue.set(rawIdx, pkt);
    }

    /**
     * @param auQueue
     * @return the number of bytes of payload not yet consumed in the queue
     */
    public static long sumPayloadBytesAvailable(List<AccessUnit> auQueue) {
        long pesPayloadAvailable = 0;
        for(AccessUnit au : auQueue) {
            // cursor marks the part already taken, so only the rest of each buffer counts.
            pesPayloadAvailable += au.buffer.getLength() - au.cursor;
        }
        return pesPayloadAvailable;
    }
    /**
     * Video units always use PES stream id 0xe0. The unit is queued first, so units that arrive
     * before a baseline PCR exists wait in their gob. Once a baseline exists, video is moved into
     * slots, SI is topped up, and everything below minimumPacketCursor is flushed. The PID's gob
     * must be a VideoPIDGob, or the cast fails.
     */
    public void sendVideoAccessUnit(int pid, TimeStamp pts, TimeStamp dts, ByteSequence buffer) {
        AccessUnit au = new AccessUnit(pid, 0xe0, pts, dts, buffer);
        debug("access unit [" + buffer.getLength() + "] dts=" + dts);
        PIDGob pidGob = allPids.get(pid).wrapper;
        pidGob.addAU(au);
        if(missingBaselinePCR()) {
            return;
        }
        ((VideoPIDGob) pidGob).maybeMoveVideoToTransport(200,
                                                         allPids.get(pid).binAssigner);
        /*
         * It's time to flush a rate-bounded amount of output.
         */
        insertSITables();
        flushPacketQueue(minimumPacketCursor() - retiredPacketCount);
    }
    public void flushVideoAccessUnits() {
    }
    /**
     * Like the video path but with audioStreamID and an AudioPIDGob; this method itself never
     * inserts SI tables or calls flushPacketQueue.
     */
    public void sendAudioAccessUnit(int pid, TimeStamp pts, TimeStamp dts, ByteSequence buffer) {
        AccessUnit au = new AccessUnit(pid, audioStreamID, pts, dts, buffer);
        debug("access unit [" + buffer.getLength() + "] dts=" + dts);

        AudioPIDGob pidGob = (AudioPIDGob) allPids.get(pid).wrapper;

        pidGob.addAU(au);
      if(missingBaselinePCR()) {
        return;
      }
      pidGob.maybeQueuePackets(false, // not end, not ever completely finished.
                               allPids.get(pid).binAssigner);
    }
    /**
     * Drains every PID into the queue, tops up SI, then sends every queued slot regardless of
     * minimumPacketCursor; PCROfPacket throws if no baseline PCR was ever chosen.
     */
    public void flush() {
        for(PIDGobPlus pidGob : allPids.values()) {
            pidGob.wrapper.flush(pidGob.binAssigner);
        }
        insertSITables();
        flushPacketQueue(transportQueue.size());
    }
    
    /**
     * The PAT is found under key 0 and the PMT under PMTPid, the keys the constructor used.
     */
    public void insertSITables() {
        addMoreSI(allPids.get(0), 0, PAT_payload);
        addMoreSI(allPids.get(PMTPid), PMTPid, PMT_payload);
    }

    /**
     * The SI gob must be a PIDGobForSI; it receives this multiplexer along with its payload and
     * bin assigner.
     */
    private synchronized void addMoreSI(PIDGobPlus si, int pid, ByteSequence si_payload) {
        ((PIDGobForSI) si.wrapper).addMoreSI_(pid,si_payload, si.binAssigner, this);
    }

    private synchronized void chopTransportQueueHead(int nPackets) {
        // retiredPacketCount grows by the same count that leaves the head, keeping raw index 0
        // mapped to the next unsent virtual packet.
        retiredPacketCount += nPackets;
        if(nPackets < 0) {
            System.err.println("bogus");
        }
        transportQueue.subList(0,nPackets).clear();
    }
}
