/*
 * Finds audio bit rates in an MPEG transport stream by reading the first AC3 or MPEG audio frame
 * of each elementary stream. An AC3Bitrate instance is a per-stream callback: an assembler hands
 * it parsed AC3 packets, and it keeps a rebuilt copy of the first sync frame in sf. It then wakes
 * threads blocked in waitForAnswer and may stop the shared transport scan. The static helpers
 * instead pull frames on demand from lazy PES lists filtered by PID and stream ID. SDAC3 and
 * MultiAudioDecider link transport scanner, elementary assembler, PES scanner and per-stream AC3
 * assembler, and collect the resulting scanners so a caller can wait for every answer.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.GrepStreamByteSequence2;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.LazyPESList;
import com.evtario.jmftoy.ManyTool;
import com.evtario.jmftoy.PESIterator2;
import com.evtario.jmftoy.PESScanner;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.ac3.AC3Iterator;
import com.evtario.jmftoy.pi.ac3.AC3SyncFrame;
import com.evtario.jmftoy.pi.audio.AudioFrame;
import com.evtario.jmftoy.pi.audio.LazyAudioPacketList;
import com.evtario.jmftoy.seeker.PictureHunter;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/* TODO:
 * accept a callback which gets called if, say, EOF interrupts with no good DS
 */
public class AC3Bitrate implements AC3PacketScanner, BitRateScanner {
  private int pid;
  /**
   * Transport scan to stop once a frame arrives. It is null when frames come from the static
   * helpers or SDAC3, and then nothing is stopped.
   */
  private ScanTransportPackets scanner;
  /**
   * Stays null until a sync frame is taken. getRateInfo needs it non-null because AC3PidRateInfo
   * reads its syncinfo and bsi.
   */
  private AC3SyncFrame sf;

  public AC3Bitrate(int pid, ScanTransportPackets scanner) {
    this.pid = pid;
    this.scanner = scanner;
  }

  public void skipGarbage(ByteSequence buffer) { /* ignore */ }

  /**
   * Synchronized so that setting sf and calling notifyAll pair with the wait in waitForAnswer.
   * Packets other than sync frames are ignored, and after a frame the scan is deactivated because
   * one frame gives the rate.
   */
  public synchronized void processAC3Packet(PacketInterpreter pkt) {
    if (!(pkt instanceof AC3SyncFrame)) return;
    processAC3SyncFrame((AC3SyncFrame) pkt);
    if (null != scanner) scanner.deactivate();
    notifyAll();
  }
  
  /**
   * Rebuilds the frame over buf.harden of its whole length, with a null first argument and the
   * same packetNumber, so sf no longer sits on the buffer it came in on. Checked exceptions are
   * wrapped unchecked because this method declares none.
   */
  public void processAC3SyncFrame(AC3SyncFrame frame) {
    sf = frame;
    try {
      ByteSequence buf = sf.getBuffer();
      sf = new AC3SyncFrame(null, buf.harden(0L, buf.getLength()), sf.packetNumber);
    } catch (DecodeException e) {
      /* shouldn't happen.
       */
      throw new UndeclaredThrowableException(e, "inconceivable");
    } catch (IOException e) {
      throw new UndeclaredThrowableException(e, "inconceivable");
    }
  }

  public void ac3Postprocess() { /* ignore */ }
  
  public synchronized PIDRateInfo getRateInfo() {
    return new AC3PidRateInfo(pid, sf, AC3Bitrate.this.getClass());
  }
  
  /**
   * Returns when sf is set or timeout milliseconds have passed, whichever comes first. The loop
   * re-checks after every wakeup, and an interrupt is only printed.
   */
  public synchronized void waitForAnswer(long timeout) {
    long start = System.currentTimeMillis();
    long end = start + timeout;
    while ((System.currentTimeMillis() < end) && (null == sf)) {
      try {
        // If the clock passes end between the loop test and this line, the difference is zero or
        // negative. wait(0) would block with no limit and a negative value throws, so the argument
        // is clamped to 1.
        wait(Math.max(1L, end - System.currentTimeMillis()));
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Scans packetList once with an AC3 analyzer whose per-PID scanners are AC3Bitrate instances
   * sharing one scanner, so the first sync frame on any of them stops the scan. It returns
   * bitRateKHz of the first stream, in the analyzer's order, that holds a frame.
   */
  public static int getBitRate(List<? extends PacketInterpreter> packetList) {
    /* create this here, then get the AC3 scanners for it.
     * then run the list.
     * then get the streams which were assembled.
     * pick the first one that saw a frame.
     */
    MultiPidReport multiPidReport = new MultiPidReport();
    final ScanTransportPackets scanner = new ScanTransportPackets(packetList, false);
    GenericAC3Analyzer analyzer = new GenericAC3Analyzer() {
        public AC3PacketScanner getAC3Scanner(int pid, int streamID) {
          return new AC3Bitrate(pid, scanner);
        }
        public void stopDecidingElementaryStreams() {
          super.stopDecidingElementaryStreams();
          // With no AC3 PID there is nothing to wait for, so the scan stops instead of reading the
          // rest of the input.
          if (pidStreamAssemblers.isEmpty()) scanner.deactivate();
        }
      };
    scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(multiPidReport, analyzer, null),
                                                       null));
    // Called directly, so the scan runs before allStreams is read below.
    scanner.run();
    Iterator<AC3PacketScanner> iter = analyzer.allStreams().iterator();
    if (!iter.hasNext()) throw new IllegalArgumentException ("transport stream lacked an AC3 audio channel");
    AC3Bitrate stream
      = (AC3Bitrate) iter.next();
    // The first stream that saw a frame is used; if none did this throws NullPointerException.
    while (null == stream.sf && iter.hasNext()) {
      AC3Bitrate next = (AC3Bitrate) iter.next();
      if (null != next.sf) stream = next;
    }
    return stream.getRateInfo().bitRateKHz;
  }

  /**
   * Finds a PMT, then reads the first frame of each elementary stream it lists. MPEG audio is
   * tested before AC3, and other stream types are skipped. The TreeMap keyed by PID yields values
   * in ascending PID order; a PID whose read ends in EOFException is printed and left out.
   */
  public static Map<Integer, PIDRateInfo> getAllBitRates(List<? extends PacketInterpreter> packetList) {
    MPEGProgramMapTable pmt = PictureHunter.findPMT(packetList, 10000000);
    Map<Integer, PIDRateInfo> rval = new TreeMap<Integer, PIDRateInfo>();
    for (Object o : pmt.decoder.getPidInfo()) {
      if (o instanceof ProgramMapTableDecoder.ProgramElementDescriptor) {
        ProgramMapTableDecoder.ProgramElementDescriptor elt = (ProgramMapTableDecoder.ProgramElementDescriptor) o;
        try {
          if (elt.isMPEGAudio()) {
            PIDRateInfo ri = getMPEGAudioRateInfo(packetList, elt.getElementaryPID());
            rval.put(ri.pid, ri);
          } else if (elt.isAC3()) {
            PIDRateInfo ri = getAC3AudioRateInfo(packetList, elt.getElementaryPID());
            rval.put(ri.pid, ri);
          }
          } catch (EOFException e) {
            e.printStackTrace();
          }
      }
    }
    return rval;
  }
  
  /**
   * Keeps PES packets on pid, takes the stream ID of the first one, filters payload bytes to that
   * ID and parses audio frames from them. Only the first AudioFrame reaches MPEGAudioBitrate
   * before the rate is read.
   */
  public static PIDRateInfo getMPEGAudioRateInfo(Iterable<?> packetList, int pid) 
  throws EOFException {
    LazyPESList pp = new LazyPESList(null, packetList, pid);
    int streamID = pp.firstStreamID();
    LazyAudioPacketList ap = new LazyAudioPacketList(null, 
                                                     new GrepStreamByteSequence2(streamID, pp.iterator()));
    MPEGAudioBitrate br = new MPEGAudioBitrate(pid, null);
    for (PacketInterpreter.Numbered pi : ap) {
      if (pi instanceof AudioFrame) {
        br.processAudioPacket((AudioFrame) pi);
        break;
      }
    }
    PIDRateInfo ri = br.getRateInfo();
    return ri;
  }

  /**
   * Same chain for AC3: the first AC3SyncFrame is stored and its rate returned. If none is found,
   * sf stays null and the AC3PidRateInfo constructor throws NullPointerException when it
   * dereferences it.
   */
  public static PIDRateInfo getAC3AudioRateInfo(Iterable<?> packetList, int pid)
  throws EOFException {
    LazyPESList pp = new LazyPESList(null, packetList, pid);
    int streamID = pp.firstStreamID();
    ByteSequence buf = new GrepStreamByteSequence2(streamID, pp.iterator());
    AC3Bitrate br = new AC3Bitrate(pid, null);
    Iterator<PacketInterpreter.Numbered> iter = new AC3Iterator(buf, null);
    
    while (iter.hasNext()) {
      PacketInterpreter.Numbered pi = iter.next();
      if (pi instanceof AC3SyncFrame) {
        br.processAC3SyncFrame((AC3SyncFrame) pi);
        break;
      }
    }
    PIDRateInfo ri = br.getRateInfo();
    return ri;
  }
  
  /**
   * The rate comes from the frame's syncinfo, and dsurmod and acmod come from its bsi, so sf must
   * be non-null.
   */
  public static class AC3PidRateInfo extends PIDRateInfo {
    public int dsurmod, acmod;
    public AC3PidRateInfo(int pid, AC3SyncFrame sf, Class<? extends BitRateScanner> cls) {
      super(pid, sf.syncinfo.decoder.getBitRateKHz(), cls);
      this.dsurmod = sf.bsi.decoder.getDsurmod();
      this.acmod = sf.bsi.decoder.getAcmod();      
    }
  }
  
  /**
   * Re-parses the PMT decoder's PID info buffer and collects elementary PIDs flagged AC3. The
   * TreeSet drops duplicates and sorts them ascending.
   */
  public static Set<Integer> AC3PIDs(ProgramMapTableDecoder dec) {
    Set<Integer> rval = new TreeSet<Integer>();
    List<PacketInterpreter> streamInfo = MPEGProgramMapTable.scanPIDDescriptors(null, dec.getPIDInfoBuffer());
    for (PacketInterpreter pi : streamInfo) {
      if (pi instanceof ProgramElement) {
        ProgramElement elt = (ProgramElement) pi;
        if (elt.decoder.isAC3())
          rval.add(elt.decoder.getElementaryPID());
      }
    }
    return rval;
  }
  
  /**
   * Unlike getAC3AudioRateInfo, this reports a missing frame as EOFException. The stream ID comes
   * from one pass through LazyPESList, and the frames come from a second pass built on a fresh
   * iterator over the same list.
   */
  public static AC3SyncFrame getFirstFrame(List<PacketInterpreter.Numbered> packets, int AC3PID)
  throws EOFException {
    LazyPESList pesList = new LazyPESList(null, packets, AC3PID);
    int streamid = pesList.firstStreamID();
    PESIterator2 pes = new PESIterator2(null, 
                                        new TransportPacketList.DecoderIterator(packets.iterator()), 
                                        AC3PID);
    ByteSequence bs = new GrepStreamByteSequence2(streamid, pes);
    AC3Iterator iter = new AC3Iterator(bs, null);
    while (iter.hasNext()) {
      PacketInterpreter.Numbered pi = iter.next();
      if (pi instanceof AC3SyncFrame)
        return (AC3SyncFrame) pi;
    }
    throw new EOFException("unable to find an AC3SyncFrame in pid " + AC3PID);
  }
  
  /**
   * With no arguments it hands the class to ManyTool.jigger and returns. Otherwise it reads the
   * named file as transport packets and writes three reports: the first AC3 rate, every audio
   * PID's rate, and the first frame's fields for each AC3 PID.
   */
  public static void main(String[] argv) 
  throws IOException {
    if (argv.length <=0) {
       ManyTool.jigger("AC3 bit rate survey", AC3Bitrate.class);
       return;
    }
    
    String fname = argv[0];
    PrintWriter pw = new PrintWriter(JTextAreaWritable.jigger("audio bit rate analysis"));
    RandomAccessFile f = new RandomAccessFile(fname, "r");
    FileByteSequence buffer = new FileByteSequence(f, fname);
    List<PacketInterpreter.Numbered> packets = new TransportPacketList(null, buffer);
    // A failure here is printed to the same writer so the later reports still run.
    try {
      int bitRateKHz = AC3Bitrate.getBitRate(packets);
      pw.println("first AC3 bit rate: " + bitRateKHz);
    } catch (Exception e) {
      e.printStackTrace(pw);
    }

    pw.println("all bit rates:");
    Collection<PIDRateInfo> all = AC3Bitrate.getAllBitRates(packets).values();
    for (PIDRateInfo pri : all) {
      pw.println("PID" + pri.pid + " " + pri.bitRateKHz + "Kbits/s : " + pri.cls.getName());
    }
    pw.println("[scan complete]");

    /* here we only display first frame.
     * could look further to gather more stats, till EOF or
     * limit set
     */
    int patience = 100000;
    ProgramMapTableDecoder firstPMT = MPEGProgramMapTable.getFirstPMT(packets, patience);
    Set<Integer> ac3PIDs = AC3PIDs(firstPMT);
    for (Integer ac3PID : ac3PIDs) {
      // An EOFException here is not caught and leaves main, ending the per-PID report.
      AC3SyncFrame fr = getFirstFrame(packets, ac3PID);
      pw.println("PMT PID " + ac3PID + " ; "
                 + fr.syncinfo.decoder.getBitRateKHz() + "KHz ; "
                 + "acmod " + fr.bsi.decoder.getAcmod() + " ; "
                 + "dsurmod " + fr.bsi.decoder.getDsurmod() + "\n");
    }
  }


  public static class SDAC3 extends RememberingStreamDecider {
    /**
     * Each call builds a new AC3StreamAssembler, whose constructor starts its thread, and an
     * AC3Bitrate with no scanner, so frames never stop the transport scan. The scanner is recorded
     * in allStreams and notifyAll wakes threads waiting for streams; the assembler is the only
     * element returned.
     */
    public synchronized Iterable<ElementaryPacketScanner> decideStream(int PID, int streamID) {
      AC3StreamAssembler essa = new AC3StreamAssembler(streamID);
      AC3Bitrate ess = new AC3Bitrate(PID, null);
      essa.addCallback(ess);
      allStreams.add(ess);
      notifyAll();
      return Arrays.asList(new ElementaryPacketScanner[] { essa });
    }
  }

  /**
   * For each audio PID it links transport scanner to ElementaryStreamAssembler to PESScanner to a
   * stream decider (SDAC3 or MPEGAudioBitrate.SD). The decider makes a scanner per stream ID.
   * Unlike getBitRate, no frame stops the scan here.
   */
  public static class MultiAudioDecider 
  implements ProgramElementDecider {
    protected final ScanTransportPackets scanner;

    /**
     * Keyed by PID so a PMT seen more than once adds no second chain for the same PID.
     */
    private TreeMap<Integer, PESScanner> pidStreamAssemblers = new TreeMap<Integer, PESScanner>();
    private TreeMap<Integer, RememberingStreamDecider> pidStats = new TreeMap<Integer, RememberingStreamDecider>();
    
    public MultiAudioDecider(ScanTransportPackets scanner) {
      this.scanner = scanner;
    }

    public void startDecidingElementaryStreams() { /* unused */ }
    
    /**
     * New assemblers go to this.scanner, not to the scanner argument. A PID that is neither AC3
     * nor MPEG audio gets no map entry, so it is examined again each time it comes up.
     */
    public synchronized void decideElementaryStream(ProgramElement elt, ScanTransportPackets scanner, int PCR_PID) {
      int pid = elt.decoder.getElementaryPID();
      Integer PID = pid;
      
      if (!pidStreamAssemblers.containsKey(PID)) {
        RememberingStreamDecider streamDecider;
        if (elt.decoder.isAC3()) {
          streamDecider = new SDAC3();
        } else if (elt.decoder.isMPEGAudio()) {
          streamDecider = new MPEGAudioBitrate.SD(null);
        } else {
          /* neither AC3 nor MPEG audio; not scanned.
           */
          streamDecider = null;
        }

        if (null != streamDecider) {
          pidStats.put(PID, streamDecider);
          PESScanner pidScanner = new PESScanner(pid, streamDecider);        
          pidStreamAssemblers.put(PID, pidScanner);
          ElementaryStreamAssembler esa = new ElementaryStreamAssembler(pid);
          esa.addCallback(pidScanner);
          this.scanner.addCallback(esa);
        }        
      }
      notifyAll();
    }

    public void stopDecidingElementaryStreams() {
      // With no audio PID registered no answer can come, so the scan is stopped.
      if (pidStreamAssemblers.isEmpty()) scanner.deactivate();
    }

    /**
     * Builds a new list on each call by copying every decider's allStreams. Copying iterates those
     * lists, which throws ConcurrentModificationException if a decider adds a stream meanwhile.
     */
    public synchronized Collection<BitRateScanner> allStreams() {
      Collection<BitRateScanner> rval = new ArrayList<BitRateScanner>();
      for (RememberingStreamDecider perPid : pidStats.values()) {
        rval.addAll(perPid.allStreams);
      }
      return rval;
    }

    /**
     * First waits for each decider to report streams, giving each the full span. Then it waits for
     * each scanner's answer within the time left to the shared end. If a list changes during
     * either loop the whole pass restarts, so the total wait can exceed milliseconds.
     */
    private void waitForAllAnswers(long milliseconds) {
      long start = System.currentTimeMillis();
      long end = start + milliseconds;
      while (true) {
        try {
          for (RememberingStreamDecider perPid : pidStats.values()) {
            perPid.waitForStreams(milliseconds);
          }
          for (BitRateScanner brs : allStreams()) {
            brs.waitForAnswer(Math.max(1L, end - System.currentTimeMillis()));
          }
          break;
        } catch (ConcurrentModificationException e) {
          /* the streams changed while waiting; go round again.
           */
        }
      }
    }
    
    /**
     * While no stream exists it waits in 1-second steps, re-checking that the scan thread is
     * alive. Once streams appear it runs two answer rounds a second apart, the second catching
     * streams added during the first, then returns. An interrupt is printed and the loop retried.
     */
    public void waitForAllFinish() {
      while (scanner.isAlive()) {
        try {
          synchronized(this) {
            if (allStreams().isEmpty()) {
              wait(1000L);
              continue;
            }
          }          
          waitForAllAnswers(10000L);
          Thread.sleep(1000L);
          waitForAllAnswers(10000L);
          break;
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
