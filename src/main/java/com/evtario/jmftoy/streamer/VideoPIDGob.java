/*
 * Schedules one video stream's access units into transport packet slots, at a rate chosen to keep
 * a modelled decoder buffer on track. addAU queues each unit with a BufferLevel holding its
 * estimated size and target fill at its DTS, then adjusts earlier levels against later ones.
 * maybeMoveVideoToTransport takes the head unit, picks a rate from the levels still ahead of the
 * current PCR, and spreads the unit's packets across the slots handed out by the BinAssignerPlus,
 * leaving the other slots unfilled. The running bufferLevel rises by each sent unit's size and
 * falls as levels whose DTS the PCR has passed are dropped.
 */
package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.util.ArrayList;
import java.util.List;

public class VideoPIDGob extends PIDGob
{
    /**
     * Buffer levels for the queued access units.  New levels are added
     * as access units come in.
     */
    protected List<TransportMultiplexer.BufferLevel>
        blQueue = new ArrayList<TransportMultiplexer.BufferLevel>();

    /**
     * Position of the last slot that received a video packet, updated per packet in
     * maybeMoveVideoToTransport and read through getFinalizedCursor.
     */
    protected int
        finalizedCursor = 0;

    public VideoPIDGob(int PID, int videoBitRate, int targetBufferLevel)
    {
        super(PID, videoBitRate, targetBufferLevel);
    }

    @Override public ByteSequence fabricatePMTElement(int pid)
    {
        return TransportMultiplexer.PED_H264Video(pid);
    }

    @Override public TimeStamp earliestFileStart()
    {
        if (auQueue.isEmpty()) return null;
        TransportMultiplexer.BufferLevel
            bl0 = blQueue.get(0);
        // Lead time is the head level's target plus 1000 bytes, sent at bitRate; e.g. a
        // 124000-byte target at 1,000,000 bit/s gives 1.0 s, so the start is 90000 ticks before
        // that DTS.
        double
            seconds = (1000 + bl0.targetBufferLevel())*8.0 / bitRate;
        return new TimeStamp((long)(bl0.DTS.asLong() - 90000.0*seconds));
    }

    @Override public void flush(BinAssignerPlus binAssignerPlus)
    {
        // With minQueueSize 0, each call removes one unit while the queue is non-empty, so the
        // loop ends.
        while (!auQueue.isEmpty())
        {
            maybeMoveVideoToTransport(0, binAssignerPlus);
        }
    }

    @Override public void addAU(TransportMultiplexer.AccessUnit au)
    {
        super.addAU(au);

        {
            // maybeMoveVideoToTransport falls back on this same estimate when a unit's level is
            // already gone.
            int
                bytes = (int)au.estimateVideoByteCount(bitRate);
            blQueue.add
                (new TransportMultiplexer.BufferLevel
                 (bytes, TransportMultiplexer.BufferLevel.bytesFull(bytes, targetBufferLevel),
                  au.logicalDTS()));
        }

        // Walks back from the next-to-last level, letting each level adjust against its successor
        // with bitRate and a 376-byte margin (two 188-byte transport packets); it stops at the
        // first pair where adjustFor returns false.
        for (int i = blQueue.size()-2;  i >= 0;  --i)
        {
            TransportMultiplexer.BufferLevel
                bl1 = blQueue.get(i),
                bl2 = blQueue.get(i+1);
            boolean
                rval = bl1.adjustFor(bl2, bitRate, 188*2);
            if (!rval)
            {
                break;
            }
        }
    }

    @Override public int getFinalizedCursor()
    {
        return finalizedCursor;
    }

    public void maybeMoveVideoToTransport
        (int minQueueSize, BinAssignerPlus binAssignerPlus)
    {
        if (auQueue.size() < 1)
        {
            return;
        }

        // A minQueueSize above one holds the unit back until that many are queued; flush passes 0
        // to drain everything.
        if (auQueue.size() < minQueueSize)
        {
            return;
        }

        TimeStamp.F
            cursorPCR = binAssignerPlus.currentPacketTarget().myPCR();
        if (cursorPCR.gt(5.7422436e7))
        {
            debugPrint3("debug");
        }

        if (auQueue.get(0).logicalDTS().asLong() == 1620636L)
        {
            debugPrint3("debug");
        }

        // The rate is worked out before the head is removed, because pickAppropriateRate reads
        // auQueue.get(0) as the unit being sent.
        int
            properRate = (int)Math.ceil(pickAppropriateRate(cursorPCR.toD()));
        TransportMultiplexer.AccessUnit
            au = auQueue.remove(0);
        int
            nPCRs = au.estimateNeededPCRs(properRate);
        TransportMultiplexer.Packetizer
            iter = new TransportMultiplexer.Packetizer
            (au.pid, continuityCounter, au.videoPESPacket(), nPCRs);

        // A rate above the allocation is cut to bitRate, which gives the BinAssigner a zero weight
        // for unfilled slots.
        if (properRate > bitRate)
        {
            System.out.println("source video rate appears to exceed allocated rate " +
                               properRate + ">" + bitRate);
            properRate = bitRate;
        }
        TransportMultiplexer.BinAssigner
            butterKnife = new TransportMultiplexer.BinAssigner
            (properRate, bitRate-properRate);

        int nStuffed;
        for (nStuffed=0;    iter.hasNext();    )
        {
            ByteSequence
                pkt = iter.next();
            PacketCandidate2
                packetTarget;
            // Each pass consumes one slot from binAssignerPlus: symbol 0 gives it this packet, and
            // any other symbol leaves it unfilled and counts it in nStuffed, so properRate weighed
            // against bitRate-properRate sets how densely the packets land.
            for (;;)
            {
                packetTarget = binAssignerPlus.nextPacketTarget();
                int
                    symbol = butterKnife.nextSymbol();
                if (symbol == 0)
                {
                    packetTarget.setPacket(pkt);
                    break;
                }
                else
                {
                    ++nStuffed;
                }
            }
            finalizedCursor = packetTarget.position;
        }

        debugPrint3("before:  bufferLevel == " + bufferLevel + ",  cursorPCR==" + cursorPCR);
        if (null == au)
        {
            System.out.println("how did au == null?");
        }

        TransportMultiplexer.BufferLevel
            bl_z = findBufferLevelAt(au.logicalDTS());

        if (null == bl_z)
        {
            System.out.println("how did bl_z == null?");
        }

        // The access unit's bytes now count as delivered; its level is looked up by DTS, and if
        // that level was already dropped its size is estimated the same way addAU did.
        long
            auBytes = (null == bl_z) ? (int)au.estimateVideoByteCount(bitRate) : bl_z.accessUnitSize;
        bufferLevel += auBytes;

        // The PCR is read again after placement, so levels are retired against the time the last
        // packet reached, not the time sending began.
        cursorPCR = binAssignerPlus.currentPacketTarget().myPCR();
        debugPrint3("queued packets DTS=" + au.logicalDTS() +
                " [" + au.estimateVideoByteCount(bitRate) +
                "==" + auBytes +
                "] , cursor=" + cursorPCR);
        debugPrint3("bufferLevel == " + bufferLevel);

        // Levels whose DTS is at or before the PCR base count as decoded: each is removed and its
        // unit size leaves bufferLevel.
        for (;!blQueue.isEmpty();)
        {
            TransportMultiplexer.BufferLevel
                x = blQueue.get(0);
            if (!x.DTS.le(cursorPCR.getBase()))
            {
                break;
            }
            debugPrint3("removed bufferLevel<" + x.DTS + ">.target() = " + x.targetBufferLevel());
            blQueue.remove(0);
            bufferLevel -= x.accessUnitSize;

            debugPrint3("\t\t\tremoving bytes for DTS=" + x.DTS + " [" + x.accessUnitSize + "]");
            debugPrint3("\t\t\tbufferLevel == " + bufferLevel);
        }
        if (bufferLevel < 0)
        {
            System.out.println("weird.  bufferLevel<0");
        }

        // Carrying the counter forward keeps continuity across this PID's successive units.
        continuityCounter = iter.continuityCounter;

        if (au.logicalDTS() != null)
        {
            if (binAssignerPlus.currentPacketTarget().myPCR().gt(au.logicalDTS()))
            {
                System.err.println("buffer underflow for frame DTS=" + au.logicalDTS());
            }
        }
    }

    public static void debugPrint3(String msg)
    {
    }

    public double pickAppropriateRate(TimeStamp.D cursorPCR)
    {
        // Takes the highest rate needed to reach each level's hard fill by its DTS, scanning
        // forward until the bytes needed cover the head unit's size, then also checks the target
        // fill at that horizon. Example: a first level needing 7000 more bytes 0.5 s away gives
        // 112000 bit/s. A result that is not positive falls back to bitRate.
        long
            auSize = auQueue.get(0).getAUSize();
        double
            maxRate = 0;

        int
            i;
        for (i = 0;  i < blQueue.size();  ++i)
        {
            long
                deltaB = bytesToReachBufferLevel(i, true);
            double
                rate = rateFor(deltaB, cursorPCR, blQueue.get(i).DTS.toD());
            if (rate > maxRate)
            {
                maxRate = rate;
            }
            if (deltaB >= auSize)
            {
                break;
            }
        }

        // With no level left, the queued units are already due, so the full allocated rate is used.
        if (blQueue.isEmpty())
        {
            return bitRate;
        }

        // If the scan ran off the end, i equals the size, so the horizon is clamped to the last
        // level.
        int horizon = Math.min
            (i, blQueue.size() - 1);

        double
            rate = rateFor(bytesToReachBufferLevel(horizon, false), cursorPCR,
                           blQueue.get(horizon).DTS.toD());

        if (rate > maxRate)
        {
            maxRate = rate;
        }

        return (maxRate > 0) ? maxRate : bitRate;
    }

    public static double rateFor(long nBytes, TimeStamp.D t0, TimeStamp.D t1)
    {
        double
            dt = t1.minus(t0).asSeconds();
        // Gives bits per second between two times; when the times coincide, a positive byte count
        // gives infinity, which the caller's int cast turns into Integer.MAX_VALUE before it is
        // clamped to bitRate.
        return nBytes*8L / dt;
    }

    public long bytesToReachBufferLevel(int idx, boolean hardNotSoft)
    {
        // The bytes still to send so that level idx holds its hard or target fill: that fill plus
        // the sizes of all earlier units, minus what is buffered now; e.g. bufferLevel 5000, level
        // 0 size 3000 and level 1 hard fill 9000 give 9000+3000-5000 = 7000.
        TransportMultiplexer.BufferLevel
            horizonBL = blQueue.get(idx);
        long
            rval =  hardNotSoft
            ? (long)horizonBL.hardBytesFull
            : horizonBL.targetBufferLevel();
        for (int i = 0;  i < idx;  ++i)
        {
            rval += blQueue.get(i).accessUnitSize;
        }
        return rval - bufferLevel;
    }

    public long sumAccessUnitSize(int howMany)
    {
        // Sums the estimates at bitRate for the first howMany queued units; a howMany beyond the
        // queue size makes get throw.
        long
            bytesForMulti = 0L;
        for (int i = 0;  i < howMany;  ++i)
        {
            bytesForMulti += auQueue.get(i).estimateVideoByteCount(bitRate);
        }
        return bytesForMulti;
    }

    public TransportMultiplexer.BufferLevel findBufferLevelAt(TimeStamp target)
    {
        // Linear search by DTS equality; returns null when no level has that DTS, for instance
        // after it has been retired.
        for (int j = 0;  j < blQueue.size();  ++j)
        {
            if (blQueue.get(j).DTS.equals(target))
            {
                return blQueue.get(j);
            }
        }
        return null;
    }
}
