/*
 * Converts a list of AvailEdit ad edits into SCTE-35 splice_info_sections, one per distinct edit
 * timestamp, each carrying a time_signal and segmentation descriptors, then splices them into a
 * transport stream one packet at a time. The caller feeds packets in order to process, which
 * updates a PCREstimator and rewrites only null packets (PID 8191) and packets on the given
 * SCTE-35 PID. Each section is first written once into the earliest such packets, then written
 * again into the most recent null packet once the estimated PCR passes its splice time minus
 * 360000. SCTE-35 PID packets that receive no section become null packets.
 */
package com.evtario.jmftoy.scte35;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.decoders.PATCommonDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.decoders.scte35.SegmentationDescriptorDecoder;
import com.evtario.jmftoy.decoders.scte35.SpliceInfoSectionDecoder;
import com.evtario.jmftoy.decoders.scte35.TimeSignalDecoder;
import com.evtario.jmftoy.repair.PrependNULLs;
import com.evtario.jmftoy.seeker.AvailEdit;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>Big time kludge.  Dumbly replace some of the opaque null packets with SCTE-35 signals.</p>
 */
public class SegmentationNulljack {
  
  // SCTE-35 builder-type stuff 
  
  public static class Boundary {
    /**
     * Range edit whose out time is this timestamp; null when none ends here.
     */
    AvailEdit before = null;
    /**
     * Range edit whose in time is this timestamp; null when none starts here.
     */
    AvailEdit after = null;
    /**
     * Point edits (no out time) at this timestamp, in input order.
     */
    List<AvailEdit> at = new ArrayList<AvailEdit>();
    
    /**
     * Matches how far segmentationDescriptors advances the shared chapter counter.
     */
    public int chapterCount() {
      return at.size() + 1; 
    }
    
    /**
     * Emits descBefore, a start/end pair per point edit, then descAfter, so at.size()*2+2
     * descriptors. chapter is a one-element array used as a running counter across boundaries;
     * e.g. with one point edit and chapter[0]==1, descBefore gets 1, the pair and descAfter get 2,
     * and chapter[0] is left at 3.
     */
    public List<ByteSequence> segmentationDescriptors(int segmentationEventId, int[] chapter, int chapterCount) {
      List<ByteSequence> rval = new ArrayList<ByteSequence>(at.size() * 2 + 2);
      ByteSequence descBefore = descBefore(segmentationEventId, chapter[0], chapterCount);
      rval.add(descBefore);
      
      chapter[0]++;
      for (AvailEdit edit : at) {
        rval.add(advertSegment(segmentationEventId, mapReplaceabilityToAdStart(edit.replaceability), chapter[0], chapterCount, edit));
        rval.add(advertSegment(segmentationEventId, mapReplaceabilityToAdEnd(edit.replaceability), chapter[0], chapterCount, edit));
        chapter[0]++;
      }
      
      rval.add(descAfter(segmentationEventId, chapter[0], chapterCount));
      return rval;
    }
    
    private ByteSequence descBefore(int segmentationEventId, int chapter, int chapterCount) {
      // With no range edit ending here, a type 33 descriptor with no UPID (type 0, zero bytes) is
      // used.
      if (null == before)
        return SegmentationDescriptorDecoder.fabricate(segmentationEventId,
                                                       0, NO_UPID,
                                                       33,
                                                       chapter, chapterCount);
      // A range edit ending here gets an ad-end type chosen by its replaceability.
      ByteSequence rval = advertSegment(segmentationEventId, mapReplaceabilityToAdEnd(before.replaceability), chapter, chapterCount, before);
      return rval;
    }

    private static final byte[] NO_UPID = new byte[0];
    
    private ByteSequence descAfter(int segmentationEventId, int chapter, int chapterCount) {
      // Likewise type 32 with no UPID when no range edit starts here.
      if (null == after)
        return SegmentationDescriptorDecoder.fabricate(segmentationEventId,
                                                       0, NO_UPID,
                                                       32,
                                                       chapter, chapterCount);
      
      ByteSequence rval = advertSegment(segmentationEventId, mapReplaceabilityToAdStart(after.replaceability), chapter, chapterCount, after);
      return rval;
    }

    /**
     * Only the exact string "LOCAL" selects 50; any other value, null included, gives 48.
     */
    private static int mapReplaceabilityToAdStart(Object replaceability) {
      if ("LOCAL".equals(replaceability)) 
        return 50;
      else
        return 48;
    }
    
    /**
     * Same rule as the start mapping: 51 for "LOCAL", otherwise 49.
     */
    private static int mapReplaceabilityToAdEnd(Object replaceability) {
      if ("LOCAL".equals(replaceability))
        return 51;
      else
        return 49;
    }

    private static ByteSequence advertSegment(int segmentationEventId, int segmentationType,
                                              int chapter, int chapterCount, AvailEdit avail) {
      // The edit's id bytes become the UPID, so their length also picks the UPID type.
      byte[] upid = avail.id.getBytes();
      int segmentationUpidType = guessUpidType(upid);
      return SegmentationDescriptorDecoder.fabricate(segmentationEventId,
                                                     segmentationUpidType, upid, segmentationType,
                                                     chapter, chapterCount);
    }

    /**
     * Pick a segmentation_upid_type from the length of the UPID.
     * @return valid segmentation_upid_type value
     */
    private static int guessUpidType(byte[] upid) {
      // e.g. a 12-byte id yields 3; a 5-byte or empty id falls back to 1.
      int segmentationUpidType;
      if (upid.length == 8)
        segmentationUpidType = 2;
      else if (upid.length == 12)
        segmentationUpidType = 3;
      else
        segmentationUpidType = 1;
      return segmentationUpidType;
    }
  }
  
  /**
   * Estimates the current PCR by linear extrapolation from the last two PCRs on the program's PCR
   * PID, with distance measured in bytes fed through process.
   */
  public static class PCREstimator {
    /**
     * Discovered once, PAT then PMT then PCR PID, and never replaced.
     */
    private PASectionDecoder pat = null;
    private Integer PMT_PID = null;
    private ProgramMapTableDecoder pmt = null;
    private Integer PCR_PID = null;

    /**
     * Older and newer of the two latest PCRs; firstPCR is set only after two PCR packets.
     */
    TimeStamp.F firstPCR = null;
    TimeStamp.F secondPCR = null;
    /**
     * Bytes since each PCR packet; their difference is the byte distance between the two PCRs.
     */
    long bytesSinceFirst = 0;
    long bytesSinceSecond = 0;
    
    public boolean valid() {
      return firstPCR != null;
    }
    
    /**
     * Each call counts one 188-byte packet, so packets must arrive in stream order with none
     * skipped.
     */
    public void process(MPEGTransportPacketDecoder pkt) throws IOException, DecodeException {
      bytesSinceFirst += 188;
      bytesSinceSecond += 188;
      
      int pid = pkt.getPID();
      if (pkt.getPayloadUnitStartIndicator()) {
        if (pat == null && 0 == pid) {
          ByteSequence xpayload = pkt.getPayloadBuffer(); 
          int pointer_field = xpayload.getUnsignedByte(0);
          // The section starts 1 + pointer_field bytes into the payload.
          pat = new PASectionDecoder(new ShiftedSequence(xpayload, 1 + pointer_field));
          PMT_PID = pat.firstPMTPID();
        } else if (pmt == null && PMT_PID != null && PMT_PID == pid) {
          ByteSequence xpayload = pkt.getPayloadBuffer(); 
          int pointer_field = xpayload.getUnsignedByte(0);
          pmt = new ProgramMapTableDecoder(new ShiftedSequence(xpayload, 1 + pointer_field));
          PCR_PID = pmt.getPCRPID();
        }
      }
      
      // PCR packets seen before the PMT is parsed are ignored.
      if (PCR_PID != null && PCR_PID == pid && pkt.hasAdaptation()) {
        TransportPacketAdaptationDecoder adaptation = pkt.getAdaptation();
        if (adaptation.getPCRFlag()) {
          // The newer PCR and its byte count become the older pair before the new PCR is recorded.
          firstPCR = secondPCR;
          bytesSinceFirst = bytesSinceSecond;
          secondPCR = adaptation.getProgramClockReference();
          // important: reset the computed byte count to reference this
          // PCR packet's x-orig-ntp position, otherwise we'd be off by
          // one packet (188 bytes) and that skews everything
          bytesSinceSecond = 180;  // approximate. good enough for a kludge
        }
      }
    }
    
    /**
     * Call {@link #process(MPEGTransportPacketDecoder)} to process enough
     * data to establish a current PCR estimate. 
     * Once established, this method will always be valid, even if later process calls
     * are launched to update the estimate.
     * 
     * @pre call {@link #valid()} and ensure it is true.
     * @return current estimate of PCR
     */
    public TimeStamp.F currentPCR() {
      // e.g. PCRs 2700 apart with 1880 bytes between them and 376 bytes since the newer one give
      // secondPCR + 376*2700/1880 = secondPCR + 540.
      long byteSpan = bytesSinceFirst - bytesSinceSecond;
      return secondPCR.plus(bytesSinceSecond * secondPCR.minus(firstPCR) / byteSpan);
    }

    /**
     * Feeds packets until two PCRs are known, then subtracts the bytes consumed so both counters
     * are measured from the first packet of x; their difference is unchanged. If x runs out first
     * the estimator stays invalid.
     */
    public void preload(Iterable<MPEGTransportPacketDecoder> x) throws DecodeException, IOException {
      long shift = 0;
      for (MPEGTransportPacketDecoder pkt : x) {
        process(pkt);
        shift += 188;
        if (valid()) {
          bytesSinceFirst -= shift;
          bytesSinceSecond -= shift;
          return;
        }
      }
    }
    
    /**
     * Counters are copied; decoders and timestamps are shared references.
     */
    public PCREstimator clone_() {
      PCREstimator rval = new PCREstimator();
      rval.pat = pat;
      rval.PMT_PID = PMT_PID;
      rval.pmt = pmt;
      rval.PCR_PID = PCR_PID;
      rval.firstPCR = firstPCR;
      rval.secondPCR = secondPCR;
      rval.bytesSinceFirst = bytesSinceFirst;
      rval.bytesSinceSecond = bytesSinceSecond;
      return rval;
    }
  }
  
    
  /**
   * Sections in ascending time order; countWritten indexes the first pass, countWritten minus size
   * the second.
   */
  List<SpliceInfoSectionDecoder> packets;
  /**
   * Runs from 0 to 2*packets.size() across both passes and doubles as the continuity counter.
   */
  int countWritten = 0;
  int preroll = 4;
  /**
   * Latest null or blanked packet still available to overwrite in the second pass; cleared once
   * used.
   */
  MPEGTransportPacketDecoder lastNullPacket = null;

  PCREstimator pcrEstimator = new PCREstimator();
  
  /**
   * Throws UndeclaredThrowableException if section fabrication fails.
   */
  public SegmentationNulljack(List<AvailEdit> edits) {
    this.packets = asSpliceInfo(edits);
  }

  public static List<SpliceInfoSectionDecoder> asSpliceInfo(List<AvailEdit> edits) {
    TreeMap<TimeStamp, Boundary> timeMap = new TreeMap<TimeStamp, Boundary>();
    for (AvailEdit ed : edits) {
      // A second range edit starting or ending at the same time replaces the first in after or
      // before.
      if (null == ed.out) {
        findOrAdd(timeMap, ed.in).at.add(ed);
      } else {
        findOrAdd(timeMap, ed.in).after = ed;
        findOrAdd(timeMap, ed.out).before = ed;
      }
    }
    
    /*
     * at original start, 0 chapters.
     * at each A, 1 chapter
     * at each B, 1 chapter
     * at original end, 0 chapters.
     * final chapter before truncation: 0 chapters.
     */

    int chapterCount = 1;  // start for truncated
    // The last descriptor's chapter number comes out equal to this total.
    for (Boundary b : timeMap.values()) {
      chapterCount += b.chapterCount();
    }
    
    int segmentationEventId = 1;
    int[] chapter = new int[] {1};
    List<SpliceInfoSectionDecoder> rval = new ArrayList<SpliceInfoSectionDecoder>(timeMap.size());
    for (TimeStamp tm : timeMap.keySet()) {
      Boundary b = timeMap.get(tm);
      List<ByteSequence> segmentations = b.segmentationDescriptors(segmentationEventId, chapter, chapterCount);
      try {
        ByteSequence seg = SpliceInfoSectionDecoder.fabricate(new TimeStamp(0),
                                                              6,
                                                              TimeSignalDecoder.fabricate(tm), segmentations);
        SpliceInfoSectionDecoder dec;
        dec = new SpliceInfoSectionDecoder(seg);
        rval.add(dec);
      } catch (Exception e) {
        throw new UndeclaredThrowableException(e, "fabrication error");
      }
      // Each boundary gets its own segmentation event id, counting up from 1 in time order.
      segmentationEventId++;
    }
    return rval;
  }

  private static Boundary findOrAdd(Map<TimeStamp, Boundary> timeMap, TimeStamp timeStamp) {
    Boundary atTime = timeMap.get(timeStamp);
    if (atTime == null) {
      atTime = new Boundary();
      timeMap.put(timeStamp, atTime);
    }
    return atTime;
  }
  
  protected static void debug(String msg) {
    System.out.println(msg);
  }

  /**
   * Rewrites pkt.buffer in place; every packet must be passed, in order, for the PCR estimate to
   * hold.
   */
  public void process(MPEGTransportPacketDecoder pkt, int scte35PID) throws IOException {
    try {
      // PCR tracking errors are printed and ignored, so the estimate may stay invalid.
      pcrEstimator.process(pkt);
    } catch (DecodeException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    int pid = pkt.getPID();
    // All other PIDs pass unchanged.
    if (8191 != pid && scte35PID != pid)
      return;
    
    // First pass: sections go into the next eligible packets regardless of timing.
    if (countWritten < packets.size()) {
      SpliceInfoSectionDecoder sis = packets.get(countWritten);
      if (countWritten + 1 == packets.size()) {
        try {
          // The final section is reparsed, its last descriptor's chapter count set to 0, and the
          // CRC recomputed since its bytes changed.
          sis = new SpliceInfoSectionDecoder(new ByteArraySequence(sis.buffer)); 
          SegmentationDescriptorDecoder lastSD = (SegmentationDescriptorDecoder) sis.descriptors.get(sis.descriptors.size() - 1);
          lastSD.setChapterCount(0);
          sis.recalcCRC();
        } catch (DecodeException e) {
          e.printStackTrace();
        }
      }
      ByteSequence replacement = transportPacketFor(sis, scte35PID, countWritten);
      AbstractByteSequence.overwrite(pkt.buffer, replacement);

      debug("wrote #" + countWritten + " @" + pkt.buffer.getTrueOffset(0));
      countWritten++;
      return;
    }
    // Second pass: each section is written again, in order, once the estimated PCR exceeds its
    // splice time minus 360000.
    if (countWritten < 2 * packets.size()) {
      SpliceInfoSectionDecoder sis = packets.get(countWritten - packets.size());
      TimeSignalDecoder spliceCommand = (TimeSignalDecoder) sis.spliceCommand;
      TimeStamp tgt = spliceCommand.getPTSTime();
      tgt = tgt.minus(360000); // 4 seconds
      if (pcrEstimator.valid() && tgt.lt(pcrEstimator.currentPCR().getBase())) {
        // The section goes into the earlier null packet, not pkt; if none is pending, pkt falls
        // through and becomes the pending one.
        if (lastNullPacket != null) {
          // must still have a null packet available for reuse ...
          AbstractByteSequence.overwrite(lastNullPacket.buffer, transportPacketFor(sis, scte35PID, countWritten));
          debug("wrote #" + countWritten + " @" + pkt.buffer.getTrueOffset(0));
          countWritten++;
          lastNullPacket = null;
          return;
        }
      }
    }
    
    // A SCTE-35 PID packet that received no section is replaced with a null packet.
    if (8191 != pid) {
      AbstractByteSequence.overwrite(pkt.buffer, new ByteArraySequence(PrependNULLs.NULLPacket));
    }
    // Null and blanked packets alike become candidates for the second pass.
    lastNullPacket = pkt;
  }

  public static ByteSequence transportPacketFor(SpliceInfoSectionDecoder sis, int scte35PID, int continuityCounter)
      throws IOException {
    // A pointer_field of 0 puts the section right after that byte, matching how sections are
    // located above.
    ByteSequence payload = PATCommonDecoder.fabAddPointerField(0, sis.buffer);
    return MPEGTransportPacketDecoder.fabricate(true, false, scte35PID, continuityCounter, null, payload, 0xFF);
  }
}
