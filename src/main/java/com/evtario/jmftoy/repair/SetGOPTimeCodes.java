/*
 * Copies a transport stream to an output file while checking each video stream's GOP time codes
 * against the number of pictures counted since the previous GOP. Where they disagree it raises an
 * error diagnostic and rewrites the time code to the predicted value. main registers one
 * SetGOPTimeCodes instance through a ProgramDecider inside a ProgramAssociationAnalyzer callback
 * on the packet scan, and makeVideoPacketScanner gives each video stream its own PerStream.
 * PerStream receives sequence, GOP and picture headers in bitstream order. Between calls it keeps
 * the frame rate, the previous GOP time code, a picture count and the last temporal_reference
 * values, and it also reports gaps in temporal_reference.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileCopyByteSequence;
import com.evtario.jmftoy.GenericVideoScanner;
import com.evtario.jmftoy.ManyTool;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.analysis.VideoPacketScanner;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.video.GOPHeaderDecoder;
import com.evtario.jmftoy.decoders.video.PictureHeaderDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.video.GOPHeader;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.SequenceHeader;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * Rewrites GOP time codes so that they agree with the number of
 * frames counted since the previous GOP, and reports gaps in the
 * temporal_reference sequence.
 */
public class SetGOPTimeCodes extends GenericVideoScanner {
  /**
   * Each call returns a new PerStream, so every stream this is called for keeps separate counters
   * and frame rate.
   */
  @Override public PerStream makeVideoPacketScanner(int PID, int streamID) {
    return new PerStream(PID, streamID);
  }

  public static void main(String[] argv) throws IOException {
    // With no arguments the work is handed to ManyTool.jigger instead, and more than two arguments
    // is rejected with a usage message.
    if (argv.length < 1) {
      ManyTool.jigger("set GOP time codes", SetGOPTimeCodes.class);
      return;
    } else if (argv.length > 2) {
      throw new IllegalArgumentException(
              "Usage: \njava " +
              SetGOPTimeCodes.class.getName() + " infile outfile");
    }

    File in = new File(argv[0]);
    // With only an input name the output name comes from Util.outputFilenameFor.
    File out = new File(argv.length > 1 ? argv[1] : Util.outputFilenameFor(argv[0]));
    FileCopyByteSequence buffer = new FileCopyByteSequence(in, out);
    TransportPacketList packets = new TransportPacketList(null, buffer);
    ScanTransportPackets scanner = new ScanTransportPackets(packets);
    SetGOPTimeCodes x = new SetGOPTimeCodes();
    scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null,x,null),null));
    long start = System.currentTimeMillis();
    scanner.run();
    // The copy is finished and closed only after run returns, so it comes after the whole scan,
    // including any time codes rewritten through the buffer.
    buffer.finishCopy();
    buffer.close();
    long elapsed = System.currentTimeMillis() - start;
    System.out.println(Util.elapsedTimeReport(packets,elapsed));
    System.out.println("imperfection bytes : " + packets.getLastImperfection());
  }

  public static class PerStream implements VideoPacketScanner {
    public PerStream(int PID, int streamID) {
      this.PID = PID; this.streamID = streamID;
    }
    public void preprocess() { }
    final int PID, streamID;
    public void skipGarbage(ByteSequence buffer) { }
    public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State st) {
      if (pkt instanceof SequenceHeader) {
        SequenceHeader sh = (SequenceHeader)pkt;
        try {
          // If the frame rate cannot be decoded the DecodeException is ignored and the previous
          // fps value stays in use.
          fps = sh.decoder.getFrameRate();
        } catch (DecodeException e) { }
      } else if (pkt instanceof GOPHeader) {
        GOPHeaderDecoder decoder = ((GOPHeader)pkt).decoder;
        processGOP(decoder);
      } else if (pkt instanceof PictureHeader) {
        PictureHeaderDecoder decoder = ((PictureHeader)pkt).decoder;
        processPicture(
            decoder.getPictureCodingType(),
            decoder.getTemporalReference(),
            decoder.buffer);
      }
    }

    /**
     * Default rate used to parse GOP time codes until a sequence header supplies the real one.
     */
    double fps = 30;
    /**
     * Stays null until the first GOP header, so pictures before it are counted but never checked.
     */
    Util.HMSfd lastGOP = null;
    int tr_lastB, tr_lastPorI, framesThisGOP = 0;

    private void processGOP(GOPHeaderDecoder decoder) {
      int timeCode = decoder.getTimeCode();
      Util.HMSfd next = Util.HMSfd.parseGOPtimeCode(timeCode, fps);
      if (null != lastGOP) {
        // Example: previous GOP at frame 300 plus 15 pictures predicts 315; a header decoding to
        // frame 316 is reported and rewritten to 315.
        long predictedFrameNumber = lastGOP.frameNumber() + framesThisGOP;
        long fetchedFrameNumber = next.frameNumber();

        if (predictedFrameNumber != fetchedFrameNumber) {
          new DiagnosticSink.ErrorDiagnostic(
              pidStreamTag() + ": GOP timecode does not match frame count",
              MessageFormat.format(
                  "{0} != {1} + {2}{3}",
                  next, framesThisGOP, lastGOP,
                  atString(decoder.buffer)),
                  packetNumberOrNull(decoder.buffer));
          // Only the frame number is replaced; fps and dropFrame are kept from the decoded time
          // code before it is encoded back into the header.
          next = new Util.HMSfd(predictedFrameNumber, next.fps, next.dropFrame);
          decoder.setTimeCode(next.toGOPtimeCode());
        }

        // Closing check for the GOP just ended: the last anchor's temporal_reference should come
        // right after the last B picture's.
        if (tr_lastPorI != tr_lastB + 1) {
          complainWrongTemporalReference(tr_lastB, tr_lastPorI, decoder.buffer, lastGOP);
        }
      }
      this.lastGOP = next;
      this.framesThisGOP = 0;
      // These values satisfy tr_lastPorI == tr_lastB + 1, so the first anchor of a GOP never
      // triggers a complaint.
      tr_lastB = -2; tr_lastPorI = -1;
    }

    public void processPicture(int pct, int tr, ByteSequence buffer) {
      framesThisGOP++;
      // The count is taken before this return, but the first GOP header resets it to zero anyway.
      if (null == lastGOP) return;
      // Coding type 3 is a B picture; each B is expected to carry the temporal_reference one past
      // the previous B.
      if (3 == pct) {
        /* These are tricky because the frame display
         * order might not be what's in the
         * bitstream.  Just try to call out
         * flagrantly wrong things...
         */
        if (tr_lastB + 1 != tr) {
          complainWrongTemporalReference(tr_lastB, tr, buffer, lastGOP);
        }
        tr_lastB = tr;
      } else {
        if (tr_lastPorI != tr_lastB + 1) {
          complainWrongTemporalReference(tr_lastB, tr_lastPorI, buffer, lastGOP);
        }

        // Example for I(2) B(0) B(1) P(5): after I, tr_lastB=-1 and tr_lastPorI=2; the Bs step
        // tr_lastB to 0 and 1; at P, 2 == 1+1 passes, then tr_lastB=2 and tr_lastPorI=5.
        tr_lastB = tr_lastPorI; tr_lastPorI = tr;
      }
    }
    private String pidStreamTag() {
      return MessageFormat.format("P{0}s{1}", PID, streamID);
    }
    /**
     * An IOException from the lookup is printed and turned into null, so the diagnostic is still
     * raised without a packet number.
     */
    public static Long packetNumberOrNull(ByteSequence buffer) {
      try {
        return MPEGTransportPacket.lookupPacketNumber(buffer);
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }
    private void complainWrongTemporalReference(int previous, int current, ByteSequence buffer, Util.HMSf gop) {
        String at = atString(buffer);
        new DiagnosticSink.ErrorDiagnostic(
                    pidStreamTag() + ": incorrect temporal_reference",
                    MessageFormat.format(
                        "frame missing between {0} and {1} "+
                        " in GOP {2}{3}",
                        previous, current, gop, at),
                        packetNumberOrNull(buffer));
    }

    private static String atString(ByteSequence buffer) {
      try {
        // A null buffer marks a report made from videoPostprocess after the stream ended.
        if (null == buffer) return " (end)";
        Number transportPacketNumber = ((Number)buffer.getProperty(0,MPEGTransportPacket.PACKET_NUMBER_PROPERTY));
        return MessageFormat.format(" (packet #{0})", transportPacketNumber);
      } catch (IOException e) { e.printStackTrace(); return ""; }
    }
    public void videoPostprocess() {
      // Repeats the end-of-GOP check for the final GOP, which no following GOP header will close.
      if (tr_lastB + 1 != tr_lastPorI) complainWrongTemporalReference(tr_lastB, tr_lastPorI, null, lastGOP);
    }
  }
}
