/*
 * Schedules an audio elementary stream into transport-packet slots while tracking a modelled
 * decoder buffer level. addAU queues each access unit together with a BufferLevel target.
 * maybeQueuePackets then does four things in turn: it cuts queued data into a PES of up to twenty
 * 184-byte-payload transport packets via computePESPacket; it reserves slots from the
 * BinAssignerPlus up to the next DTS with fillCandidates; it places packets so the level climbs
 * roughly linearly toward that target; and it finalizes old slots through actuallyQueuePackets.
 * blQueue, candidates and bufferLevel persist between calls, so each call continues from the last
 * one's placement.
 */
package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

public abstract class AudioPIDGob extends PIDGob
{
    /**
     * Multiplex position of the last candidate slot handed over by actuallyQueuePackets.
     */
    protected int finalizedCursor = 0;
    /**
     * Upper bound on transport packets cut per computePESPacket call; only the first of them
     * carries the PES header.
     */
    protected final int packetsPerPESHeader = 20;
    /**
     * One BufferLevel per queued access unit, oldest first; each pass of the outer loop in
     * maybeQueuePackets removes one.
     */
    List<TransportMultiplexer.BufferLevel> blQueue = new ArrayList<TransportMultiplexer.BufferLevel>();
    /**
     * Reserved output slots in multiplex order; a slot whose pkt is null is still free, and the
     * oldest are finalized and removed by actuallyQueuePackets.
     */
    List<PacketCandidate> candidates = new ArrayList<PacketCandidate>();
    /**
     * Added to every target level in maybeQueuePackets before computing how many packets to place.
     */
    private static final int KLUDGE = 188;
    /**
     * Trace sink written by debugPrint1 and flushed at the end of each maybeQueuePackets call.
     */
    FileWriter debugLog1;

    public AudioPIDGob(int PID, int bitRate, int targetBufferLevel)
    {
        super(PID, bitRate, targetBufferLevel);
        try {
            // FileWriter truncates the trace file; failure to open it aborts construction with an
            // unchecked exception.
            debugLog1 = new FileWriter("/tmp/audio-pid-gob-debug.txt");
        }
        catch (IOException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    public AudioPIDGob(int PID, int bitRate)
    {
        // Uses 1792 bytes as the default target buffer level.
        this(PID, bitRate, 1792);
    }

    public void addAU(TransportMultiplexer.AccessUnit au)
    {
        super.addAU(au);
        int accessUnitSize = (int) au.getAUSize();
        // The new entry's target is derived from the unit's size and this stream's
        // targetBufferLevel.
        int fullTarget = TransportMultiplexer.BufferLevel.bytesFull(accessUnitSize, this.targetBufferLevel);
        blQueue.add(new TransportMultiplexer.BufferLevel(accessUnitSize, fullTarget, au.logicalDTS()));
        // Walks back from the newest pair, adjusting each earlier level against its successor at
        // this bit rate; the walk stops at the first adjustFor call that returns false, so a new
        // unit can reshape only a contiguous run of older entries.
        for (int i = blQueue.size() - 2; i >= 0; --i) {
            TransportMultiplexer.BufferLevel bl1 = blQueue.get(i),
                    bl2 = blQueue.get(i + 1);
            if (!bl1.adjustFor(bl2, this.bitRate, 0)) {
                break;
            }
            debugPrint("shifting previous buffer level @" + bl1.DTS);
        }
    }

    /**
     * Discards its message; the persistent trace goes through debugPrint1 instead.
     */
    public static void debugPrint(String msg)
    {
    }

    public void flush(BinAssignerPlus binAssignerPlus)
    {
        // flush=true lets computePESPacket emit a short final PES and makes actuallyQueuePackets
        // finalize every candidate.
        maybeQueuePackets(true, binAssignerPlus);
    }

    public TimeStamp earliestFileStart()
    {
        if (auQueue.isEmpty()) {
            return null;
        }
        TimeStamp firstDTS = auQueue.get(0).logicalDTS();
        // Backs off twice the time needed to send the larger of the first unit and the buffer
        // target at bitRate, in 90 kHz ticks; e.g. 1792 bytes at 192000 bit/s take 0.0747 s, so
        // the start is 13440 ticks before the first DTS.
        double seconds = Math.max(auQueue.get(0).getAUSize(), targetBufferLevel) * 8.0 / bitRate;
        return firstDTS.minus((long) (seconds * 90000 * 2));
    }
    
    /**
     * add a PES header (and maybe a couple of access units) to the repacketizer
     */
    public void maybeQueuePackets(boolean flush, BinAssignerPlus binAssignerPlus)
    {
        List<TransportMultiplexer.TimedByteSequence> toEnqueue = computePESPacket(flush);
        // null means too little data is queued for a full PES and this is not a flush.
        if (null == toEnqueue) {
            return;
        }
        AudioPIDGob.debugPrint("audio PES of "+toEnqueue.size()+" transport packets");
        // Each pass serves the oldest buffer level: it fills toward that unit's target, then
        // removes the unit's size as its DTS is reached; packets left over carry into the next
        // pass.
        while (!toEnqueue.isEmpty()) {
            int bufferLevelBefore = this.bufferLevel;
            // Start of the ramp is the PCR at the assigner's current packet position.
            TimeStamp.D pcr1 = binAssignerPlus.currentPacketTarget().myPCR().toD();
            if (blQueue.isEmpty()) {
                throw new IllegalStateException("big problem");
            }
            TransportMultiplexer.BufferLevel bl2 = blQueue.remove(0);
            int targetLevel = bl2.targetBufferLevel() + KLUDGE;
            // Ramp duration from that PCR to the unit's DTS.
            double deltaSeconds = bl2.DTS.toD().minus(pcr1).asSeconds();
            // First candidate after the last filled one, so placed packets stay in order and
            // earlier gaps are not reused.
            int candidateIndex = this.findAllocationStart(0); 
            // Extends candidates until the last one's PCR is at or past the DTS.
            this.fillCandidates(bl2.DTS, binAssignerPlus);
            // Smallest leading run of packets whose payloads lift the level to the target; all of
            // them if they fall short, none if the target is already met.
            int packetsToAllocate = AudioPIDGob.countPayloadsToFill(toEnqueue, targetLevel - bufferLevelBefore);
            AudioPIDGob.debugPrint("must enqueue "+packetsToAllocate+" to elevate buffer level from "+bufferLevelBefore+" to "+targetLevel+" (target DTS "+bl2.DTS+")");
            // Stops when the run is placed or slots run out; unplaced packets stay in toEnqueue.
            for (; packetsToAllocate > 0 && candidateIndex < candidates.size(); ++candidateIndex) {
                PacketCandidate c0 = candidates.get(candidateIndex);
                debugPrint1(c0.getIdx()+" "+c0.getPCR()+" ");
                // A slot may be left empty only while more slots remain than packets still to
                // place.
                if ((candidateIndex + packetsToAllocate) < candidates.size()) {
                    int packetIndex = c0.getIdx();
                    TimeStamp.D pcr0 = c0.getPCR().toD(); 
                    double ds0 = pcr0.minus(pcr1).asSeconds();
                    // Linear ramp: level 1000, target 2000, deltaSeconds 0.1 and a slot 0.05 s
                    // after pcr1 give b0 = 1500, so a current level of 1600 skips that slot.
                    double b0 = ds0 / deltaSeconds * (targetLevel - bufferLevelBefore) + bufferLevelBefore;
                    debugPrint("@"+packetIndex+"; current "+this.bufferLevel+" -vs- target "+b0+" at "+pcr0+" ");
                    if (this.bufferLevel > b0) {
                        debugPrint("skipping");
                        debugPrint1("skipping\n");
                        continue;
                    }
                    debugPrint("queueing");
                    debugPrint1("queueing");
                }
                else {
                    debugPrint("no room for slacking @"+c0.getIdx());
                    debugPrint1("desperate");
                }
                // Takes the next packet in PES order and binds it to this slot.
                TransportMultiplexer.TimedByteSequence tbs = toEnqueue.remove(0);
                --packetsToAllocate;
                c0.pkt = tbs.buffer;
                try {
                    // A payload-length failure is printed and leaves the level unchanged, though
                    // the packet is still placed.
                    this.bufferLevel += tbs.getPESPayloadLength();
                    debugPrint1(" "+tbs.getPESPayloadLength()+" "+this.bufferLevel+" "+tbs.dts+"\n");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                AudioPIDGob.debugPrint("toEnqueue.size() = "+toEnqueue.size());
            }
            debugPrint("removing access unit ["+bl2.accessUnitSize+"] with DTS "+bl2.DTS);
            debugPrint(toEnqueue.size()+" packets remaining in PES");
            // Models removal of the whole access unit from the decoder buffer at its DTS.
            this.bufferLevel -= bl2.accessUnitSize;
        }
        // Keeps the newest 100 candidates open for later passes unless flushing.
        this.actuallyQueuePackets(flush ? 0 : 100);
        try {
            this.debugLog1.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void debugPrint1(String msg)
    {
        try {
            // A write failure is printed and the message is dropped.
            this.debugLog1.write(msg);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes room for packetsToAllocate packets from candidateCursor by sliding filled slots before
     * it back into empty ones, and returns the new start. E.g. size 10, cursor 8, need 4: two
     * empties are needed; with slot 7 filled and slots 5 and 6 empty, slot 7's packet moves to 5
     * and the result is 6, leaving slots 6 to 9 free.
     */
    public int maybePushbackCandidates(int candidateCursor, int packetsToAllocate)
    {
        if ((candidateCursor + packetsToAllocate) <= candidates.size()) {
            return candidateCursor;
        }
        int scanner = candidateCursor;
        int nullsNeeded = (candidateCursor + packetsToAllocate) - candidates.size();
        AudioPIDGob.debugPrint("I need "+nullsNeeded+" null packets to satisfy my buffer requirements");
        int nonNullCursor = candidateCursor;
        // Scans back until enough empty slots are found or index 0 is reached; nonNullCursor ends
        // at the lowest filled slot seen.
        while (scanner > 0 && nullsNeeded >0) {
            --scanner;
            if (null == candidates.get(scanner).pkt) {
                --nullsNeeded;
            }
            else {
                nonNullCursor = scanner;
            }
        }
        // Packs filled slots from nonNullCursor up to the cursor into consecutive positions
        // starting at scanner, clearing each moved source, so scanner ends just past the last
        // packed packet.
        for ( ; nonNullCursor < candidateCursor; ++nonNullCursor) {
            PacketCandidate src = candidates.get(nonNullCursor);
            if (src.pkt != null) {
                this.candidates.get(scanner).pkt = src.pkt;
                if (scanner != nonNullCursor) {
                    src.pkt = null;
                }
                ++scanner;
            }
        }
        return scanner;
    }

    public synchronized void fillCandidates(TimeStamp targetDTS, BinAssignerPlus binAssignerPlus)
    {
        int oldSize = candidates.size();
        PacketCandidate pc0;
        // Ensures the last candidate is free, appending a new slot when the list is empty or its
        // last slot holds a packet.
        if (candidates.isEmpty()) {
            pc0 = nextPacketCandidate(binAssignerPlus);
            this.candidates.add(pc0);
        }
        else {
            pc0 = this.candidates.get(this.candidates.size() - 1);
            if (null != pc0.pkt) {
                pc0 = nextPacketCandidate(binAssignerPlus);
                this.candidates.add(pc0);
            }
        }
        AudioPIDGob.debugPrint("last packet candidate PCR was = "+pc0.getPCR());
        // Then appends slots until one's PCR is no longer before targetDTS.
        while (pc0.getPCR().lt(targetDTS)) {
            pc0 = nextPacketCandidate(binAssignerPlus);
            this.candidates.add(pc0);
        }
        AudioPIDGob.debugPrint("last packet candidate PCR is now = "+pc0.getPCR()+" after adding "+(candidates.size() - oldSize)+" candidates");
    }

    /**
     * Returns the index just after the newest candidate that holds a packet or lies before
     * minPacketCursor, or 0 if none does.
     */
    protected synchronized int findAllocationStart(int minPacketCursor)
    {
        for (int i = candidates.size() - 1; i >= 0; --i) {
            PacketCandidate candidate = this.candidates.get(i);
            if (candidate.pkt != null || candidate.getIdx() < minPacketCursor) {
                return i+1;
            }
        }
        return 0;
    }

    /**
     * Counts the leading packets needed for their payloads to total at least minPayload; e.g.
     * payloads 170, 184, 184 with minPayload 300 give 2. Returns 0 when minPayload is 0 or less,
     * and the list size when the total falls short; a packet whose length throws is printed and
     * counted with no payload.
     */
    public static int countPayloadsToFill(List<TransportMultiplexer.TimedByteSequence> toEnqueue, int minPayload)
    {
        int soFar = 0, index = 0;
        for (; soFar < minPayload && index < toEnqueue.size(); ++index) {
            try {
                soFar += toEnqueue.get(index).getPESPayloadLength();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return index;
    }

    private synchronized PacketCandidate nextPacketCandidate(BinAssignerPlus binAssignerPlus)
    {
        // Draws symbols from the shared assigner until the next slot for this bin.
        return new PacketCandidate(binAssignerPlus.nextPacketTarget());
    }

    /**
     * Store all but the last {@code keep} packets in {@code candidates}
     * and advance {@code finalizedCursor} to the next packet of interest.
     */
    protected synchronized void actuallyQueuePackets(int keep)
    {
        while (candidates.size() > keep) {
            PacketCandidate c0 = candidates.remove(0);
            // Hands the slot its packet, which is null for a slot left empty.
            c0.storePacket();
            // finalizedCursor ends at the position of the last slot handed over.
            this.finalizedCursor = c0.getIdx();
        }
    }

    /**
     * extract an AU's worth of data
     */
    public List<TransportMultiplexer.TimedByteSequence> computePESPacket(boolean flush)
    {
        // No queued data gives null, as does a short queue outside a flush.
        if (auQueue.isEmpty()) {
            return null;
        }
        // 3680 is packetsPerPESHeader times 184 payload bytes, so a full PES fills exactly twenty
        // transport packets.
        int uberGobSize = 3680;
        long payloadBytesAvailable = TransportMultiplexer.sumPayloadBytesAvailable(auQueue);
        // Total bytes the PES would need: the queued payload plus a header carrying the next PTS.
        long x = payloadBytesAvailable + ElementaryPacketDecoder.computeHeaderSize(0, nextPTS(), null);
        if (x < uberGobSize) {
            if (!flush) {
                return null;
            }
            // On flush the PES length shrinks to what is actually available.
            uberGobSize = Math.min((int) x, uberGobSize);
        }
        List<TransportMultiplexer.TimedByteSequence> toEnqueue =
            new ArrayList<TransportMultiplexer.TimedByteSequence>();
        int pesPacketCount = 0;
        while (pesPacketCount < packetsPerPESHeader && !auQueue.isEmpty()) {
            FrankensteinByteSequence payload = new FrankensteinByteSequence();
            TransportMultiplexer.AccessUnit au = auQueue.get(0);
            int pid = au.pid;
            TimeStamp earliestDTS = au.logicalDTS();
            TimeStamp pts;
            // A unit's PTS applies only when the PES starts at its first byte; otherwise the
            // header takes the next unit's PTS, or none if there is no next unit.
            if (au.cursor == 0) {
                pts = au.pts;
            }
            else {
                if (auQueue.size() < 2) {
                    pts = null;
                }
                else {
                    pts = auQueue.get(1).pts;
                }
            }
            boolean PUSI;
            if (pesPacketCount == 0) {
                int pesHeaderSize = ElementaryPacketDecoder.computeHeaderSize(au.streamID, pts, null);
                // The header's length argument is the PES size minus the header itself.
                byte[] pesHeader = ElementaryPacketDecoder.fabricateHeader(au.streamID, uberGobSize - pesHeaderSize, pts, null);
                payload.add(new ByteArraySequence(pesHeader));
                PUSI = true;
            }
            else {
                PUSI = false;
            }
            // Fills one 184-byte payload, spanning access units when one ends mid-packet; a packet
            // comes out shorter only when the queue empties.
            while (!auQueue.isEmpty()) {
                // 184 bytes of payload per transport packet
                int unfilled = (int) (184L - payload.getLength());
                if (unfilled <= 0) break;
                // Takes the full remainder when the unit holds enough bytes past its cursor,
                // otherwise everything left in it.
                if (au.buffer.hasByteAt(au.cursor + unfilled - 1)) {
                    payload.add(new Subsequence(au.buffer, au.cursor, unfilled));
                    au.cursor += unfilled;
                }
                else {
                    payload.add(new ShiftedSequence(au.buffer, au.cursor));
                    au.cursor = au.buffer.getLength();
                }
                // A fully consumed unit is dropped and filling continues from the next one.
                if (au.consumedFully()) {
                    auQueue.remove(0);
                    if (auQueue.isEmpty()) {
                        au = null;
                    }
                    else {
                        au = auQueue.get(0);
                    }
                }
            }
            try {
                // Only the first packet sets PUSI, and continuityCounter advances per packet; the
                // PID comes from the first unit, and each packet is timed by the DTS of the unit
                // it started in.
                ByteSequence pkt = MPEGTransportPacketDecoder.fabricate(PUSI, false, pid, continuityCounter++, null, payload, -1); 
                toEnqueue.add(new TransportMultiplexer.TimedByteSequence(pkt, earliestDTS.toD()));
                ++pesPacketCount;
            }
            catch (IOException e) {
                throw new UndeclaredThrowableException(e, "something went wrong while fabricating the transport packet");
            }
        }
        if (!auQueue.isEmpty()) {
            AudioPIDGob.debugPrint("DTS = "+auQueue.get(0).logicalDTS()+" for first unwrapped access unit");
        }
        return toEnqueue;
    }

    /**
     * Mirrors the PTS choice in computePESPacket: the head unit's PTS if it is untouched, else the
     * following unit's, or null.
     */
    public TimeStamp nextPTS() 
    {
        if (auQueue.isEmpty()) {
            return null;
        }
        if (auQueue.get(0).cursor < 1) {
            return auQueue.get(0).pts;
        }
        if (auQueue.size() <= 1) {
            return null;
        }
        return auQueue.get(1).pts;
    }

    public synchronized int getFinalizedCursor() 
    {
        return finalizedCursor;
    }

    /**
     * Pairs a reserved multiplex slot with the packet placed in it; pkt stays null while the slot
     * is free.
     */
    public static class PacketCandidate 
    {
        public ByteSequence pkt = null;
        private PacketCandidate2 pc;
        public PacketCandidate(PacketCandidate2 packetCandidate)
        {
            this.pc = packetCandidate;
        }
        public void storePacket()
        {
            this.pc.setPacket(this.pkt);
        }
        public TimeStamp.F getPCR()
        {
            return this.pc.myPCR();
        }
        public int getIdx()
        {
            return this.pc.position;
        }
    }

    /**
     * AC3 variant, differing only in the PMT element it fabricates.
     */
    public static class AC3 extends AudioPIDGob
    {
        public AC3(int PID, int bitRate)
        {
            super(PID, bitRate);
        }
        public ByteSequence fabricatePMTElement(int pid)
        {
            return TransportMultiplexer.PED_AC3(pid);
        }
    }

    /**
     * MPEG audio variant, differing only in the PMT element it fabricates.
     */
    public static class MPEG extends AudioPIDGob
    {
        public MPEG(int PID, int bitRate)
        {
            super(PID, bitRate);
        }
        public ByteSequence fabricatePMTElement(int pid)
        {
            return TransportMultiplexer.PED_MPEGAudio(pid);
        }
    }
}
