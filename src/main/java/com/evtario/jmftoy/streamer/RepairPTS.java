package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.analysis.CheckPTSDrift;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.video.SequenceHeaderDecoder;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.video.PictureCodingExtension;
import com.evtario.jmftoy.pi.video.PictureHeader;

import java.util.LinkedList;

/**
 * Repairs PTS jitter and reorders timestamps of MPEG-2 video access units.
 *
 * Buffers access units until the next I or P frame arrives.  Then the first queued frame is
 * forwarded with the new frame's original PTS and a DTS taken from its own DTS (or PTS),
 * the frames in between are forwarded with their PTS and no DTS, and the new I or P frame
 * stays queued with its DTS set to its PTS and a PTS following the first frame.
 */
public class RepairPTS implements M2VideoRepacketizer.AccessUnitSink {

  //----------------------------------------

  public static class Gob {
    public final int pid;
    public TimeStamp pts;
    public TimeStamp dts;
    public final TimeStamp originalPTS;
    public final ByteSequence buf;
    public final CheckPTSDrift.AccessUnit au;
    /**
     * Half a frame period, in the same units as PTS. The 1501.5 fallback is used only when the
     * frame rate code can't be decoded.
     */
    public double fieldPeriod;

    public Gob(int pid, TimeStamp pts, TimeStamp dts, ByteSequence buf, MPEGVideoStream.State state) {
      this.buf = buf;
      this.dts = dts;
      this.pid = pid;
      this.pts = pts;
      this.originalPTS = pts;
      this.au = parseAU(buf, state);
      if (null == au) {
        System.out.println("blank AU from buffer[" + buf.getLength() + "]");
      }
      try {
        fieldPeriod = SequenceHeaderDecoder.framePeriod(state.frameRateCode) / 2D;
      } catch (DecodeException e) {
        e.printStackTrace();
        fieldPeriod = 1501.5;
      }
    }

    public static CheckPTSDrift.AccessUnit parseAU(ByteSequence buf, MPEGVideoStream.State state) {
      CheckPTSDrift.AccessUnit result = null;
      MPEGVideoStream.VideoPacketIterator_ iter = new MPEGVideoStream.VideoPacketIterator_(buf, null, state, null);
      while (iter.hasNext()) {
        PacketInterpreter pkt = iter.next();
        if (pkt instanceof PictureHeader) {
          PictureHeader ph = (PictureHeader)pkt;
          // A later picture header replaces the earlier one, so only the last picture in the
          // buffer is kept. Coding extensions apply only after a header.
          result = new CheckPTSDrift.AccessUnit(ph);
        } else if (pkt instanceof PictureCodingExtension) {
          if (null != result) {
            PictureCodingExtension pce = (PictureCodingExtension) pkt;
            result.update(pce.decoder);
          }
        }
      }
      return result;
    }

    public boolean isPorI() {
      if (null == au) {
        return false;
      }
      int pct = au.pictureCodingType;
      // MPEG-2 picture_coding_type: 1 is I, 2 is P.
      return pct == 1 || pct == 2;
    }

    public long duration() {
      if (null == au) {
        return 0;
      }
      // Rounded to whole timestamp ticks.
      return Math.round(CheckPTSDrift.PerStream.nplDelta(au, null, fieldPeriod));
    }
  }

  //----------------------------------------

  protected final M2VideoRepacketizer.AccessUnitSink chain;
  protected LinkedList<Gob> queue = new LinkedList<Gob>();
  protected MPEGVideoStream.State state = new MPEGVideoStream.State();
  /**
   * Holds the first PTS received and is never changed. All jitter is measured from it, and that
   * first PTS is never altered.
   */
  protected TimeStamp baseDTS = null; // for repairing jitter in PTS

  public RepairPTS(M2VideoRepacketizer.AccessUnitSink chain) {
    this.chain = chain;
  }

  // ----------------------------------------
  // AccessUnitSink interface

  public void sendVideoAccessUnit(int pid, TimeStamp pts, TimeStamp dts, ByteSequence buf) {
    queue.add(new Gob(
          pid,
          repairJitter(pts),
          dts,
          buf,
          state));
    maybeFlushQueue();
  }

  /**
   * Snap a PTS to the nearest field boundary relative to the first PTS seen, when it is
   * off by more than 1 and less than 10 ticks.
   */
  private TimeStamp repairJitter(TimeStamp pts) {
    if (null == baseDTS) {
      baseDTS = pts;
      return pts;
    }
    // Example: framePeriod 3003, offset 4507 gives 3.0017 fields, rounded to 3, so quantized is
    // 4504.5. The error of 2.5 is inside (1, 10), so the result is base + 4504.
    long pcrs = pts.minus(baseDTS);
    try {
      double framePeriod = SequenceHeaderDecoder.framePeriod(state.frameRateCode);
      double fields = (2D * pcrs) / framePeriod;
      double quantized = framePeriod * Math.round(fields) / 2D;
      double err = Math.abs(pcrs - quantized);
      if (err > 1D && err < 10D) {
        // The cast drops the half tick.
        return baseDTS.plus((long)quantized);
      }
      return pts;
    } catch (DecodeException e) {
      e.printStackTrace();
      return pts;
    }
  }

  /**
   * Once the last queued frame is an I or P frame, forward the first frame with the last
   * frame's original PTS, forward the frames in between unchanged, and give the last frame
   * a DTS equal to its PTS and a PTS following the first frame.
   */
  private void maybeFlushQueue() {
    if (queue.size() < 2) {
      return;
    }
    Gob last = queue.getLast();
    if (! last.isPorI()) {
      return;
    }
    // Last is I or P
    // We could still be considering a GOP that has only the leading B frames, so
    // it isn't necessarily true that queue.size() == 2.
    Gob first = queue.removeFirst();
    // Falls back to PTS when no DTS arrived.
    TimeStamp dts = (null == first.dts) ? first.pts : first.dts;
    // originalPTS is the PTS as received after jitter repair, before any rewrite below.
    TimeStamp pts = last.originalPTS;
    debugLog("  " + first.pts + "/" + first.dts + "  ->  " + pts + "/" + dts);
    chain.sendVideoAccessUnit(first.pid, pts, dts, first.buf);
    // This becomes the new last frame's PTS.
    TimeStamp next = pts.plus(first.duration());
    while (queue.size() > 1) {
      Gob bFrame = queue.removeFirst();
      debugLog("  " + bFrame.pts);
      chain.sendVideoAccessUnit(bFrame.pid, bFrame.pts, null, bFrame.buf);
    }
    debugLog("  LAST " + last.pts + "/" + last.dts + "  ->  " + next + "/" + last.pts);
    // Order matters: DTS must take the PTS before that PTS is overwritten.
    last.dts = last.pts;
    last.pts = next;
  }

  /**
   * Forward everything still queued.  With more than one frame queued, the first frame gets
   * the PTS following the last queued frame, and the rest are forwarded without DTS.
   */
  public void flushVideoAccessUnits() {
    debugLog("flush");
    if (queue.isEmpty()) {
      return;
    }
    // A single queued frame is forwarded with its timestamps unchanged.
    if (queue.size() < 2) {
      Gob only = queue.removeFirst();
      debugLog("  ->  " + only.pts + "/" + only.dts);
      chain.sendVideoAccessUnit(
            only.pid,
            only.pts,
            only.dts,
            only.buf);
    } else {
      Gob first = queue.removeFirst();
      // Unlike maybeFlushQueue, a null DTS here is passed on as null rather than replaced by the
      // PTS.
      TimeStamp pts = PTSAfterLastB(queue);
      debugLog("  " + first.pts + "/" + first.dts + "  ->  " + pts + "/" + first.dts);
      chain.sendVideoAccessUnit(
            first.pid,
            pts,
            first.dts,
            first.buf);
      while (! queue.isEmpty()) {
        Gob bFrame = queue.removeFirst();
        debugLog("  " + bFrame.pts);
        chain.sendVideoAccessUnit(bFrame.pid, bFrame.pts, null, bFrame.buf);
      }
    }
  }

  /**
   * Assume that the B frames precede a reference frame.
   */
  private static TimeStamp PTSAfterLastB(LinkedList<Gob> bFrames) {
    // Precondition: the list is not empty. The caller ensures it, since it removes one of at least
    // two frames first.
    Gob gob = bFrames.getLast();
    return gob.pts.plus(gob.duration());
  }

  private void debugLog(String msg) {
  }

}
