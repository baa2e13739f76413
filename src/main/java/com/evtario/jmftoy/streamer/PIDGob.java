/*
 * Per-PID state kept for the transport multiplexer: the PID, its bit rate, a target and a current
 * buffer level, a continuity counter, and a queue of access units added in arrival order.
 * Subclasses supply flushing into a BinAssignerPlus, the PMT element for the PID, the earliest
 * start timestamp and a finalized cursor.
 */
package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.util.ArrayList;
import java.util.List;

public abstract class PIDGob {

    int continuityCounter = 0x07;
    public final int bitRate;
    /**
     * addAU appends here without any checks; it is protected so that subclasses can read it.
     */
    protected List<TransportMultiplexer.AccessUnit> auQueue = new ArrayList<TransportMultiplexer.AccessUnit>();
    public final int targetBufferLevel;
    public int bufferLevel = 0;

    public final int PID;

    public PIDGob(int PID, int bitRate, int targetBufferLevel) {
        this.PID = PID;
        this.bitRate = bitRate;
        this.targetBufferLevel = targetBufferLevel;
    }

    public void addAU(TransportMultiplexer.AccessUnit au) {
        auQueue.add(au);
    }

    public abstract void flush(BinAssignerPlus assigner);

    public abstract ByteSequence fabricatePMTElement(int pid);

    public abstract TimeStamp earliestFileStart();

    public abstract int getFinalizedCursor();

}
