/*
 * Checks whether the DTS values of each MPEG video stream advance at the rate predicted from its
 * frame rate. Each PerStream records the sequence settings and one AccessUnit per picture header,
 * in stream order, and fills in field details when the next picture coding extension arrives.
 * After scanning finishes, report replays those access units. It anchors a predicted time at the
 * first usable timestamp and advances it by nplDelta field periods per unit. Deviations go to the
 * DiagnosticSink as warnings, and per-unit lines, counts and jitter go to the PrintWriter.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.GenericVideoScanner;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.video.PictureCodingExtensionDecoder;
import com.evtario.jmftoy.decoders.video.SequenceHeaderDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.video.PictureCodingExtension;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.SequenceExtension;
import com.evtario.jmftoy.pi.video.SequenceHeader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/** Check whether the progression of a video stream's DTS is at the
 * rate we expect from looking at the frame rate.
 */
public class CheckPTSDrift extends GenericVideoScanner<CheckPTSDrift.PerStream> {
  /**
   * Used by main for transport stream input, where streams are reached through the ProgramDecider
   * callback chain rather than an ElementaryStreamProcessor.
   */
  public CheckPTSDrift() {}
  /** Use the given ElementaryStreamProcessor
   * as our input source.
   */
  public CheckPTSDrift(ElementaryStreamProcessor esp) { super(esp); }
  /** Construct a PerStream object
   * 	@param PID	PID of the stream we are monitoring
   * 	@param streamID	stream ID of the stream we are monitoring
   */
  public PerStream makeVideoPacketScanner(int PID, int streamID) { return new PerStream(PID, streamID); }

  /**
   * A DecodeException in one stream is printed and the loop moves on to the next stream, so one
   * bad stream does not suppress the others' reports.
   */
  public void report(final PrintWriter pw, DiagnosticSink sink) {
    for (PerStream x : allStreams()) try {
      x.report(pw, sink);
    } catch (DecodeException e) {
      pw.println(e.getLocalizedMessage());
      e.printStackTrace();
    }
  }

  /**
   * Takes the input file path as argv[0] and reads its first byte to choose between transport
   * stream and elementary stream scanning.
   */
  public static void main(String argv[]) throws IOException {
    RandomAccessFile f = new RandomAccessFile(argv[0],"r");
    FileByteSequence buffer = new FileByteSequence(f, argv[0]);
    CommonDecoder dec = new CommonDecoder(buffer);
    int y = dec.integer(0,8);
    Thread scanner; CheckPTSDrift x;
    // 71 is 0x47, the transport stream sync byte; any other first byte is treated as an elementary
    // stream.
    if (y == 71) {
      List packets = new TransportPacketList(null, buffer);
      /* first pass: figure out what's in it */
      ScanTransportPackets stp = new ScanTransportPackets(packets);
      scanner = stp;
      x = new CheckPTSDrift();
      // On this path, x is reached only through the ProgramDecider registered as a callback here.
      stp.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null,x,null),null));
    } else {
      ElementaryStreamProcessor esp = new ElementaryStreamProcessor("ESP",buffer);
      scanner = esp;
      x = new CheckPTSDrift(esp);
    }
    // The measured time covers both scanning and report generation.
    long start = System.currentTimeMillis();
    try {
      // run() is called directly, so the scan runs on this thread. Any exception is printed and
      // the report still covers whatever was gathered before it.
      scanner.run();
    } catch (Exception e) { e.printStackTrace(); }
    // Diagnostics share this writer through DiagnosticWriterSink, so warnings appear interleaved
    // with the per-unit lines.
    PrintWriter pw = new PrintWriter(JTextAreaWritable.jigger("DTS/PTS report"));
    x.report(pw, new DiagnosticWriterSink(pw));
    pw.close();
    System.out.println();
    long elapsed = System.currentTimeMillis() - start;
    System.out.println(Util.elapsedTimeReport(f,elapsed));
  }

  /**
   * Prints each diagnostic on its own line using Diagnostic.toString.
   */
  public static class DiagnosticWriterSink implements DiagnosticSink {
    private final PrintWriter pw;
    public DiagnosticWriterSink(PrintWriter pw) { this.pw = pw; }
    public void diagnostic(Diagnostic x) { pw.println(x); }
  }
  /** Decoded version of access unit */
  public static class AccessUnit {
    public int pictureCodingType;

    /** picture structure of this field/frame -- 1=top,2=bottom,3=frame */
    public int pictureStructure = -1;
    /** if this is a frame, was it prescribed to repeat its first field? */
    public boolean repeatFirstField = false;
    /** if this is a frame, should it be displayed top field first? */
    public boolean topFieldFirst = false;

    /**
     * Used only to look up the transport packet number for a warning; null if the header could not
     * be read.
     */
    public ElementaryPacketDecoder pesHeader;

    /**
     * Read from the picture buffer's properties; null when absent or when the read fails.
     */
    public TimeStamp DTS, PTS;
    public AccessUnit(PictureHeader ph) {
      pictureCodingType = ph.decoder.getPictureCodingType();
      try { DTS = (TimeStamp)ph.decoder.buffer.getProperty(0,"DTS"); } catch (IOException e) { e.printStackTrace(); DTS = null; }
      try { PTS = (TimeStamp)ph.decoder.buffer.getProperty(0,"PTS"); } catch (IOException e) { e.printStackTrace(); PTS = null; }
      try { pesHeader = ElementaryPacketDecoder.getPESHeader(ph.decoder.buffer); } catch (IOException e) { e.printStackTrace(); pesHeader = null; }

      // Defaults to a frame picture without repeat_first_field, which stays in effect when no
      // picture coding extension follows.
      pictureStructure = 3;
      repeatFirstField = false;
      topFieldFirst = false;
    }
    public void update(PictureCodingExtensionDecoder ext) {
      pictureStructure = ext.getPictureStructure();
      repeatFirstField = ext.getRepeatFirstField();
      topFieldFirst = ext.getTopFieldFirst();
    }
  }

  /**
   * Per-stream state; processVideoPacket must see all packets before report is called.
   */
  public static class PerStream implements VideoPacketScanner {
    /** PID of this stream */
    protected final int pid;
    /** stream ID of this stream */
    protected final int streamID;
    /** each access unit extracted from the stream,
     * in the order in which they appear in the stream.
     */
    private List<AccessUnit> accessUnits = new ArrayList<AccessUnit>();
    /** most recently discovered picture header for which a coding
     * extension has not yet appeared.
     */
    private AccessUnit lastAccessUnit = null;
    /**
     * Stays -1 until a sequence header is seen; passed unchanged to
     * SequenceHeaderDecoder.framePeriod.
     */
    private int frameRateCode = -1;
    /**
     * Both flags stay false without a sequence extension, which selects the non-progressive
     * analysis.
     */
    private boolean progressiveSequence = false;
    private boolean lowDelay = false;

    public PerStream(int pid, int streamID) {
      this.pid = pid; this.streamID = streamID;
    }
    public void preprocess() { }
    public void skipGarbage(ByteSequence buffer) { }

    /** handle the incoming video packets */
    public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State st) {
      if (pkt instanceof SequenceHeader) {
        SequenceHeader hdr = (SequenceHeader)pkt;
        frameRateCode = hdr.decoder.getFrameRateCode();
      } else if (pkt instanceof SequenceExtension) {
        SequenceExtension ext = (SequenceExtension)pkt;
        progressiveSequence = ext.decoder.getProgressiveSequence();
        lowDelay = ext.decoder.getLowDelay();
      } else if (pkt instanceof PictureHeader) {
        PictureHeader ph = (PictureHeader)pkt;
        // Kept pending so the next picture coding extension updates this unit.
        lastAccessUnit = new AccessUnit(ph);
        accessUnits.add(lastAccessUnit);
      } else if (pkt instanceof PictureCodingExtension) {
        PictureCodingExtension pce = (PictureCodingExtension)pkt;
        // An extension with no pending picture header is ignored. Clearing afterwards stops a
        // second extension from overwriting the same unit.
        if (lastAccessUnit != null) {
          lastAccessUnit.update(pce.decoder);
          lastAccessUnit = null;
        }
      }
    }
    public void videoPostprocess() { }

    /**
     * Only non-progressive, non-low-delay sequences are analysed; the other cases print a notice
     * and return.
     */
    public void report(final PrintWriter pw, DiagnosticSink sink) throws DecodeException {
      if (progressiveSequence) {
        pw.println("DTS analysis for progressive sequence NYI");
        if (lowDelay) {
          pw.println("DTS analysis for low delay NYI");
        }
        return;
      } else if (lowDelay) {
	pw.println("DTS analysis for low delay NYI");
        return;
      } else nonProgressiveLatent(pw,sink);
    }

    private void nonProgressiveLatent(final PrintWriter pw, DiagnosticSink sink) throws DecodeException {
      NumberFormat nf = NumberFormat.getNumberInstance();
      nf.setMaximumFractionDigits(1);

      // Half the frame period, since nplDelta counts time in fields.
      double fieldPeriod = SequenceHeaderDecoder.framePeriod(frameRateCode) / 2.0;
      int n = accessUnits.size();
      long countDTS = 0,countPTS = 0,DTSPTScorrespondence = 0;
      // A negative value means the prediction has not been anchored to a timestamp yet.
      double time = -1;
      AccessUnit lastPorI = null; /* last seen P or I picture header. */
      Stats101 stats = new Stats101();
      pw.println("[q PID pictureCodingType PTS time (time-DTS) ]");
      pw.println("[y PID pictureCodingType PTS DTS ]");
      for (AccessUnit au : accessUnits) {
        // A B picture without a DTS uses its PTS, because B pictures are decoded and presented at
        // the same time.
        TimeStamp DTS = (au.DTS != null) ? au.DTS : ((au.pictureCodingType == 3) ? au.PTS  : null);
        if (DTS != null) {
          // The first usable timestamp anchors the prediction, so the first unit always shows zero
          // offset.
          if (time < 0) {
            time = DTS.asLong();
          }
          // Offset between this unit's timestamp and the predicted time, as computed by
          // TimeStamp.till.
          double x = DTS.till(time);
          stats.add(x);
          if (Math.abs(x) > 1) { /* TODO --- parameterize */
            Long packetNumber = null;
            try {
              // If the lookup fails, packetNumber stays null and the warning is sent without a
              // packet number.
              packetNumber = MPEGTransportPacket.lookupPacketNumber(au.pesHeader.buffer);
            } catch (IOException e) { }
            sink.diagnostic(
              new DiagnosticSink.WarningDiagnostic(
                "DTS varies from predicted",
                nf.format(time)+" = "+DTS+"+"+nf.format(x),
                packetNumber)
              );
          }
        }
        // q line fields: PID, coding type, PTS, DTS ("_" if missing), predicted time truncated to
        // int, and the offset.
        pw.println("q "+pid+" "+au.pictureCodingType+" "+(au.PTS==null?"_":(""+au.PTS))+" "+(au.DTS==null?"_":(""+au.DTS))+" "+((int)time)+" "+(DTS==null ? "_" : (""+DTS.till(time))));
        // y line: marks only which timestamps were present.
        pw.println("y "+pid+" "+au.pictureCodingType+" "+(au.PTS==null ? "_" : "PTS")+" "+(au.DTS==null ? "_" : "DTS"));
        if (au.PTS!=null) countPTS++;
        if (au.DTS!=null) countDTS++;
        if (au.PTS!=null && au.DTS!=null && au.PTS.equals(au.DTS)) DTSPTScorrespondence++;
        // The prediction advances after this unit is checked, so the delta applies to the next
        // unit.
        time += nplDelta(au, lastPorI, fieldPeriod);
        switch (au.pictureCodingType) {
        case 1: case 2:
          lastPorI = au;
          break;
        }
      }
      stats.finish();
      pw.println("Access units with PTS : "+countPTS+"/"+n);
      pw.println("Access units with DTS : "+countDTS+"/"+n);
      pw.println("correspondence between DTS and PTS (bad thing) : "+DTSPTScorrespondence);
      // Jitter is given as the minimum and maximum offset relative to the mean offset.
      pw.println("DTS jitter  = "+(stats.min-stats.meanX)+" .. "+(stats.max-stats.meanX));
    }

    /**
     * Returns how far the predicted time advances after au, in field periods. For example, with
     * fieldPeriod 1501.5, a frame advances 3003, or 4504.5 when the relevant frame repeats its
     * first field; a field picture advances 1501.5.
     */
    public static double nplDelta(AccessUnit au, AccessUnit lastPorI, double fieldPeriod) {
      double delta;
      if (au.pictureStructure == 3) {
        AccessUnit relevant = (au.pictureCodingType == 3) ? au : lastPorI;
        int nfields = ((relevant!= null && relevant.repeatFirstField) ? 3 : 2);
        delta = nfields*fieldPeriod;
      } else if (au.pictureCodingType == 3) {
        delta = fieldPeriod;
      } else {
        /* field picture of an I or P frame */
        boolean firstField = (au.pictureStructure == (au.topFieldFirst ? 1 : 2));
        if (firstField) {
          delta = fieldPeriod;
        } else if (lastPorI==null || (lastPorI.pictureStructure==3 && lastPorI.repeatFirstField) ) {
          delta = 2*fieldPeriod;
        } else {
          delta = fieldPeriod;
        }
      }
      return delta;
    }
  }
}
