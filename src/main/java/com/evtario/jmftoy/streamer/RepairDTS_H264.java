package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.h264.NALSlice;

import java.util.LinkedList;

/**
 * Synthesizes DTS for H.264 access units that carry only a PTS.
 */
public class RepairDTS_H264 implements M2VideoRepacketizer.AccessUnitSink {

  protected final M2VideoRepacketizer.AccessUnitSink sink;

  private LinkedList<Gob> queue = new LinkedList<Gob>();

  /**
   * One state is shared by every Gob, so an SPS parsed in an earlier access unit is still
   * available to later ones.
   */
  LazyNALPacketList.State state = new LazyNALPacketList.State();

  public RepairDTS_H264(M2VideoRepacketizer.AccessUnitSink sink) {
    this.sink = sink;
  }

  /**
   * By examining subsequent PTS, we can pretend that we have valid DTS.
   */
  public void flushVideoAccessUnits() {
    if (queue.isEmpty()) {
      return;
    }
    // Only the first unit gets a derived DTS; all the rest, including a trailing P or I, go out
    // without one.
    forwardFirstPorI();
    while(! queue.isEmpty()) {
      Gob next = queue.removeFirst();
      sink.sendVideoAccessUnit(next.pid, next.pts, null, next.buf);
    }
  }

  // ----------------------------------------
  // AccessUnitSink interface

  public void sendVideoAccessUnit(int pid, TimeStamp pts, TimeStamp dts, ByteSequence buf) {
    // The Gob constructor throws when there are no slices or no SPS timing info, and then nothing
    // is queued.
    queue.add(new Gob(pid, pts, buf, state));
    maybeFlushQueue();
  }

  /**
   * Don't forward queued access units until we receive the next P or I frame.
   * The last queued (P or I) frame stays in the queue.
   */
  private void maybeFlushQueue() {
    // A reference frame is held until at least one later unit arrives.
    if (queue.size() < 2) {
      return;
    }
    Gob last = queue.getLast();
    if (! last.isPorI) {
      return;
    }
    // last is P or I
    forwardFirstPorI();
    while (queue.size() > 1) {
      Gob next = queue.removeFirst();
      debugPrint("forwarding AU: PTS=" + next.pts);
      sink.sendVideoAccessUnit(next.pid, next.pts, null, next.buf);
    }
  }

  /**
   * Forward the first queued access unit with a DTS derived from the smaller of its PTS
   * and the next access unit's PTS, moved back by its duration.
   */
  public void forwardFirstPorI() {
    // Precondition: the queue is not empty. Both callers ensure this.
    Gob pseudoFirst = queue.removeFirst();
    TimeStamp minDTS = pseudoFirst.pts;
    // A following B frame may be displayed earlier, so the smaller PTS is used.
    if ((! queue.isEmpty()) && queue.getFirst().pts.lt(minDTS)) {
      minDTS = queue.getFirst().pts;
    }
    // Example: 1001/60000 s per tick, frame coded (2 ticks) gives 0.03337 s, which is 3003 at 90
    // kHz, so DTS = min PTS - 3003.
    TimeStamp derivedDTS = minDTS.minus(Math.round(pseudoFirst.durationSeconds * 90000.0));
    debugPrint("forwarding AU: PTS=" + pseudoFirst.pts + " DTS=" + derivedDTS);
    sink.sendVideoAccessUnit(pseudoFirst.pid, pseudoFirst.pts, derivedDTS, pseudoFirst.buf);
  }

  public static void debugPrint(String s) {
    System.out.println(s);
  }

  //----------------------------------------

  public static class Gob {
    public final int pid;
    public final TimeStamp pts;
    public double durationSeconds;
    public ByteSequence buf;
    public boolean isPorI = false;

    public Gob(int pid, TimeStamp pts, ByteSequence buf, LazyNALPacketList.State state) {
      this.pid = pid;
      this.pts = pts;
      this.buf = buf;
      int tickCount = 0;
      for (PacketInterpreter pkt : new LazyNALPacketList(null, buf, state)) {
        if (pkt instanceof NALSlice) {
          NALSlice slice = (NALSlice)pkt;
          // Compute duration based on picture structure.
          if (slice.sliceHeader.dec.fieldPicFlag) {
            // This chunk of video is field coded.
            tickCount = 1;
          } else {
            // This chunk of video is frame coded.
            tickCount = 2;
          }
          // Note P or I for deciding whether to queue.  Just take the *last* slice in this AU.
          isPorI = ! slice.sliceHeader.dec.isSliceTypeB();
        }
      }
      // SPS is checked only after parsing, so an SPS inside this same buffer counts.
      if (tickCount == 0) {
        throw new IllegalArgumentException("buffer did not contain any NAL slices");
      }
      if (null == state.sps) {
        throw new IllegalStateException("attempt to repair DTS before SPS is available");
      }
      if (null == state.sps.vuiParameters) {
        throw new IllegalStateException("SPS is missing VUI");
      }
      if (null == state.sps.vuiParameters.timingInfo) {
        throw new IllegalStateException("VUI is missing timing_info");
      }
      // The double cast avoids integer division, which would give 0 here.
      double tickPeriod = ((double)state.sps.vuiParameters.timingInfo.numUnitsInTick / state.sps.vuiParameters.timingInfo.timeScale);
      durationSeconds = tickPeriod * tickCount;
    }
  }

}
