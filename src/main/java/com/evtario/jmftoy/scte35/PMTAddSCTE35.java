/*
 * Adds SCTE 35 signalling to the Program Map Table of an MPEG-2 transport stream and places SCTE
 * 35 cue messages in the stream. An instance remembers one rewritten PMT: rewritePMT checks the
 * program-level descriptors and the element list, adds a CUEI registration descriptor and a
 * stream_type 0x86 element where they are missing, and caches the result. Later PMT packets with
 * the same version just receive the cached bytes. The static entry points copy an input file, find
 * the first PMT PID, and pass every PMT packet through rewritePMT. Once SCTE35PID is known, they
 * hand packets or timed splice_info_section() structures to a null-packet replacer.
 */
package com.evtario.jmftoy.scte35;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FileCopyByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.PATCommonDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.scte35.SegmentationDescriptorDecoder;
import com.evtario.jmftoy.decoders.scte35.SpliceInfoSectionDecoder;
import com.evtario.jmftoy.decoders.scte35.TimeSignalDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;
import com.evtario.jmftoy.pi.descriptors.RegistrationDescriptor;
import com.evtario.jmftoy.seeker.AvailEdit;
import com.evtario.jmftoy.seeker.EditList;
import com.evtario.jmftoy.seeker.GOP;
import com.evtario.jmftoy.seeker.MPEGFrameEngine;
import com.evtario.jmftoy.seeker.MPEGFrameFactory;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class PMTAddSCTE35 {
  /**
   * Elementary PID carrying SCTE 35 in the last PMT that was handled; null until rewritePMT
   * succeeds, and reset to null at the start of each rebuild.
   */
  public Integer SCTE35PID = null;
  /**
   * Rewritten PMT section bytes, copied back over later PMT packets of the same version.
   */
  ByteSequence pmtBuffer = null;
  /**
   * Decoder of the cached PMT; only its version number is read, and it is non-null whenever
   * pmtBuffer is.
   */
  ProgramMapTableDecoder pmtCache = null;
  
  /* Byte sequence representing a registration_descriptor() entry for
   * "CUEI":
   */
  public static final byte[] REGISTRATION_DESCRIPTOR = new byte[] {
    0x05, 0x04,
    0x43, 0x55, 0x45, 0x49
  };
  
  public PMTAddSCTE35() {
    
  }
 
  /**
   * Rewrites a Program Map specification inside a PMT packet to be
   * sure that it meets our needs.  At present this means
   * <ul>
   *  <li>The <code>registration_descriptor()</code> at
   *      <code>program_info_length</code>-level is present.
   *  <li>There is a <code>SCTE35_descriptor</code> at the
   *      elementary stream level.
   * </ul>
   * @param buf
   * @throws IOException
   * @throws DecodeException
   */
  public void rewritePMT(ByteSequence buf) throws IOException, DecodeException {
    // buf must start at the PMT section itself, so callers strip the pointer_field with
    // PATCommonDecoder.skipOffset first.
    ProgramMapTableDecoder pmt = new ProgramMapTableDecoder(buf);
    
    // A repeat of an already-handled version is not decoded again. Its bytes are overwritten with
    // the cached result, and everything past the cached length becomes 0xFF stuffing, so shorter
    // original content leaves no stale bytes.
    if (sameVersion(pmt)) {
      AbstractByteSequence.overwrite(buf, pmtBuffer);
      AbstractByteSequence.fill(new ShiftedSequence(buf, pmtBuffer.getLength()), (byte) 0xFF);
      return;
    }
    ByteSequence programInfo = pmt.getDescriptorsBuffer();
    boolean mustChange = false;
    {
      // The cache is cleared before rebuilding, so an exception further down leaves SCTE35PID,
      // pmtBuffer and pmtCache all null rather than describing an older version.
      SCTE35PID = null;
      pmtBuffer = null;
      pmtCache = null;
      // The CUEI registration descriptor is appended after the existing program descriptors only
      // when no registration descriptor with that format identifier is already there.
      if (!hasSCTE35Descriptor(ProgramDescriptor.scanDescriptors(null, programInfo))) {
        FrankensteinByteSequence fbs = new FrankensteinByteSequence();
        fbs.add(programInfo);
        fbs.add(new ByteArraySequence(REGISTRATION_DESCRIPTOR));
        programInfo = new ByteArraySequence(fbs);
        mustChange = true;
      }
      
      ByteSequence pidInfo = pmt.getPIDInfoBuffer();
      List<Object> perPid = pmt.getPidInfo();
      // An existing element flagged as SCTE 35 is reused as is; a new element is only added when
      // none is found.
      SCTE35PID = findSCTE35Element(perPid);
      if (SCTE35PID == null) {
        SCTE35PID = choosePID(perPid);
        FrankensteinByteSequence fbs = new FrankensteinByteSequence();
        fbs.add(pidInfo);
        /* stream_type 0x86: SCTE 35 cue stream */
        fbs.add(ProgramMapTableDecoder.ProgramElementDescriptor.construct(SCTE35PID,
                                                                          134));
        pidInfo = new ByteArraySequence(fbs);
        mustChange = true;
      }
      
      // setBuffers is called only when something was appended, so a PMT that already meets both
      // conditions is cached byte-for-byte as decoded.
      if (mustChange) {
        pmt.setBuffers(programInfo, pidInfo);
      }
      
      pmtBuffer = new ByteArraySequence(pmt.buffer);
      pmtCache = pmt;
    }
  }
  
  /**
   * Returns the elementary PID of the first entry in the PMT's per-PID list for which isSCTE35()
   * holds, or null if none does; entries that are not ProgramElementDescriptor are skipped.
   */
  public static Integer findSCTE35Element(List<Object> perPid) {
    for (Object o : perPid) {
      if (o instanceof ProgramMapTableDecoder.ProgramElementDescriptor) {
        ProgramMapTableDecoder.ProgramElementDescriptor elt = (ProgramMapTableDecoder.ProgramElementDescriptor) o;
        if (elt.isSCTE35()) {
          return elt.getElementaryPID();
        }
      }
    }
    return null;
  }
  
  /**
   * Picks an unused PID starting one above the smallest elementary PID already listed, stepping up
   * past occupied ones. For example, with PIDs {481, 482, 484}, 482 is taken and 483 is returned.
   * If the list holds no element descriptors, next() on the empty set throws
   * NoSuchElementException.
   */
  private static int choosePID(List<Object> perPid) {
    Set<Integer> pids = new TreeSet<Integer>();
    for (Object o : perPid) {
      if (o instanceof ProgramMapTableDecoder.ProgramElementDescriptor) {
        ProgramMapTableDecoder.ProgramElementDescriptor elt = (ProgramMapTableDecoder.ProgramElementDescriptor) o;
        pids.add(elt.getElementaryPID());
      }
    }
    int rval = 1 + pids.iterator().next();
    while (pids.contains(rval)) {
      ++rval;
    }
    return rval;
  }
  
  private boolean sameVersion(ProgramMapTableDecoder pmt) {
    // Only the version number is compared; any other field of the PMT is not considered when
    // deciding to reuse the cache.
    return pmtBuffer != null && pmt.getVersionNumber() == pmtCache.getVersionNumber();
  }
  
  /**
   * True if any RegistrationDescriptor in the list has format_identifier 0x43554549; descriptors
   * of other types are ignored.
   */
  private static boolean hasSCTE35Descriptor(Iterable<PacketInterpreter> descs) {
    for (PacketInterpreter x : descs) {
      if (!(x instanceof RegistrationDescriptor)) {
        continue;
      }
      RegistrationDescriptor reg = (RegistrationDescriptor) x;
      /* format_identifier "CUEI" */
      if (reg.decoder.getFormatIdentifier() == 0x43554549L) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * @param argv
   * @throws IOException
   * @throws DecodeException
   * @throws GOP.EmptyGOPException 
   */
  public static void main(String[] argv) throws IOException, DecodeException, GOP.EmptyGOPException {
    switch (2) {
      case 0:
        /* Post-process an input file with PAT/PMT packets to add a
         * registration_descriptor() and SCTE35_descriptor() for
         * SCTE35:
         */
        rewritePMTWithSCTE35(argv);
        break;
      case 1:
        /* Generate a sample MPEG-2 transport stream with two
         * time_signal() SCTE 35 messages with target PID 483
         * (0x1E3):
         */
        fabricateSampleFile();
        break;
      case 2:
      {
        /* Scan for GOPs:
         */
        EditList editList = editListFor(new TransportPacketBag(argv[0], "r"));
        
        /* Add avails from a sample listing:
         */
        String sample = "NULL,0:30:00,0:60:00,NULL\nNULL,2:00:00,NULL,NULL";
        addAvailsFromFile(editList, new StringReader(sample));
        
        /* Insert at nearest GOPs:
         */
        insertTimelySCTE35(argv[0], editList.edits);
      }
        break;
      default:
        /* Front-load some sample SCTE 35 data into a target file:
         */
        frontloadSCTE35(argv[0], sampleEditList(argv[0]).edits);
        break;
    }
  }

  public static void frontloadSCTE35(String inputFname,
                                     List<AvailEdit> edits) throws IOException, GOP.EmptyGOPException, DecodeException {
    // The input is copied to the derived output file, and packet changes are made on the copy;
    // finishCopy must run after the loop for the output to be complete.
    SegmentationNulljack snj = new SegmentationNulljack(edits);
    FileCopyByteSequence fbs = new FileCopyByteSequence(new File(inputFname), new File(Util.outputFilenameFor(inputFname)));
    TransportPacketBag bag = new TransportPacketBag(fbs);
    // The PMT PID is taken from the first PAT found within the given patience; a negative result
    // means none was found.
    int pmtpid = PictureHunter.findFirstPMTPID(bag, 1*1000000);
    if (pmtpid < 0) {
      throw new IllegalStateException("could not scan PAT");
    }
    PMTAddSCTE35 x = new PMTAddSCTE35();
    for (MPEGTransportPacketDecoder pkt : bag) {
      if (pmtpid == pkt.getPID() && pkt.getPayloadUnitStartIndicator()) {
        // Only packets that start a payload unit are rewritten, because only they carry the
        // beginning of the PMT section.
        x.rewritePMT(PATCommonDecoder.skipOffset(pkt.getPayloadBuffer()));
      }
      // This check runs after the rewrite, so the first PMT packet itself is already offered to
      // the replacer. Packets before any PMT has been handled are passed through untouched.
      if (x.SCTE35PID != null) {
        snj.process(pkt, x.SCTE35PID);
      }
    }
    fbs.finishCopy();
  }

  public static void insertTimelySCTE35(String inputFname,
                                       List<AvailEdit> edits) throws IOException {
    insertTimelySCTE35(new File(inputFname), new File(Util.outputFilenameFor(inputFname)), edits);
  }
  
  public static void insertTimelySCTE35(File inputFile,
                                       File outputFile,
                                       List<AvailEdit> edits) throws IOException {
    // File.equals compares the two abstract paths, and the refusal happens before any copy is
    // opened.
    if (inputFile.equals(outputFile)) {
      throw new IOException("It is not permitted to overwrite the source file");
    }
    FileCopyByteSequence fbs = new FileCopyByteSequence(inputFile, outputFile);
    TransportPacketBag bag = new TransportPacketBag(fbs);
    placeSCTE35Splices(bag, edits, false);
    fbs.finishCopy();
  }

  public static void placeSCTE35Splices(final TransportPacketBag bag,
                                        final List<AvailEdit> edits,
                                        final boolean autoReturn) throws IOException {
    // The same patience value bounds both the PAT search and the PMT search.
    int patience = 1*1000000;
    int pmtpid = PictureHunter.findFirstPMTPID(bag, patience);
    if (pmtpid < 0) {
      throw new IllegalStateException("could not scan PAT");
    }
    PMTAddSCTE35 repmt = new PMTAddSCTE35();
    MPEGProgramMapTable pmt = PictureHunter.findPMT(bag, patience);
    if (null == pmt) {
      throw new IllegalStateException("could not find PMT");
    }

    int PCR_PID = pmt.decoder.getPCRPID();
    int videoPID = PictureHunter.findVideoPID(pmt);

    // The rewriting iterator updates repmt's fields as PMT packets go by, so this loop pulls
    // packets until the first PMT has been handled. If the stream ends first, SCTE35PID stays null
    // when it is passed on.
    Iterator<MPEGTransportPacketDecoder> iter = repmt.wrapIterator(bag.iterator(), pmtpid);
    while (null == repmt.SCTE35PID && iter.hasNext()) {
      iter.next();
    }
    TimelySCTE35Nulljacker x = new TimelySCTE35Nulljacker(iter, repmt.SCTE35PID, videoPID, PCR_PID, 1.0, 10.0);
    /* Form prospective splice_info_section() structures and insert them
     * in time order:
     */
    List<SpliceInfoSectionDecoder> splices = TimelySCTE35Nulljacker.asSpliceInfo(edits, autoReturn);
    // Comparator.compare cannot throw the checked DecodeException, so decode failures are wrapped
    // in an unchecked exception during the sort.
    Collections.sort(splices, new Comparator<SpliceInfoSectionDecoder>() {
      @Override
      public int compare(SpliceInfoSectionDecoder o1, SpliceInfoSectionDecoder o2) {
        try {
          return TimelySCTE35Nulljacker.timeFor(o1).compareTo(TimelySCTE35Nulljacker.timeFor(o2));
        } catch (DecodeException e) {
          throw new UndeclaredThrowableException(e, "malfunction sorting splice_info_section()");
        }
      }
    });
    // Splices are inserted in ascending time order. A splice that fails to insert is printed and
    // skipped, and the remaining ones are still tried.
    for (SpliceInfoSectionDecoder y : splices) {
      try {
        x.insert(y);
      } catch (DecodeException e) {
        e.printStackTrace();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }
    x.flush();
    // Draining the iterator pushes the remaining packets through the rewriting iterator, so PMTs
    // after the last splice are still rewritten.
    while (iter.hasNext()) {
      iter.next();
    }
  }
  
  private Iterator<MPEGTransportPacketDecoder> wrapIterator(Iterator<MPEGTransportPacketDecoder> base, int pmtpid) {
    // An inner-class instance is used so that each rewrite updates this object's SCTE35PID and
    // cache.
    return this.new RewritingIterator(base, pmtpid);
  }
  
  /** Parse out GOPs, then add one sample splice:
   * @param inputFname
   * @return the edit list
   * @throws IOException
   * @throws GOP.EmptyGOPException
   */
  public static EditList sampleEditList(String inputFname) throws IOException, GOP.EmptyGOPException {
    TransportPacketBag bag = new TransportPacketBag(inputFname, "r");
    EditList el = editListFor(bag);
    // Adds one avail whose start and end are baseDTS plus 2,700,000 and plus 5,400,000, with the
    // default replaceability and unit and a fresh GUID.
    el.add(new AvailEdit(null, el.baseDTS.plus(2700000L), el.baseDTS.plus(5400000L), null, "01234567", AvailEdit.defaultAdReplaceability(), AvailEdit.defaultAdUnit(), AvailEdit.makeGUID()));
    return el;
  }

  /**
   * Each line is parsed as one avail entry. A line that fails to parse is printed and skipped, and
   * reading continues until end of input.
   */
  public static void addAvailsFromFile(EditList list, Reader istr) throws IOException {
    BufferedReader br = new BufferedReader(istr);
    while (true) {
      String line = br.readLine();
      if (null == line) {
        break;
      }
      try {
        list.parse(line, false, AvailEdit.defaultAdReplaceability(), AvailEdit.defaultAdUnit());
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
  }
  
  public static EditList editListFor(TransportPacketBag bag) throws GOP.EmptyGOPException {
    // The EditList is anchored to the first PTS, base frame number, frame rate and drop-frame flag
    // that the chosen frame parser reports for the stream.
    MPEGFrameFactory.Parser parser = MPEGFrameEngine.magicallyChooseParser(bag);
    MPEGFrameFactory.InterpolationParams params = parser.getParams();
    return new EditList(params.firstPTS, params.baseFrameNumber(), params.fps, params.isDropFrame());
  }

  /**
   * Creates a short sample transport stream with SCTE 35 splice
   * messages inside.
   *  
   * @throws IOException 
   */
  private static void fabricateSampleFile() throws IOException {
    String fname = "/tmp/scte35exp.mpeg";
    RandomAccessFile raf = new RandomAccessFile(fname, "rw");
    ByteSequence bs = new FileByteSequence(raf, fname);
    final int PID = 0x1E3;
    
    int segEvtId = 0;
    // Segmentation event ids increase from 0, so the two descriptors get ids 0 and 1.
    ByteSequence seg1 = SegmentationDescriptorDecoder.fabricate(segEvtId++, 0, "".getBytes(), 0x21, 0, 7);
    ByteSequence seg2 = SegmentationDescriptorDecoder.fabricate(segEvtId++, 2, "antix000".getBytes(), 0x30, 1, 7);
    int cc = 0;
    ByteSequence tsig = TimeSignalDecoder.fabricate(new TimeStamp(666L));
    ByteSequence sis = SpliceInfoSectionDecoder.fabricate(new TimeStamp(0L),
                                                          6,
                                                          tsig,
                                                          new ByteSequence[] {seg1, seg2});
    ByteSequence fbs = PATCommonDecoder.fabAddPointerField(0, sis);
    // Two 188-byte packets carrying the same splice section are written back to back at offsets 0
    // and 188, with continuity counters 0 and 1.
    AbstractByteSequence.overwrite(bs, MPEGTransportPacketDecoder.fabricate(true, false, PID, cc++, null, fbs, (byte) 0));
    AbstractByteSequence.overwrite(new ShiftedSequence(bs, 188),
                                   MPEGTransportPacketDecoder.fabricate(true, false, PID, cc++, null, fbs, (byte) 0xFF));
    raf.close();
  }

  /**
   * @param argv
   * @throws IOException
   * @throws DecodeException
   */
  private static void rewritePMTWithSCTE35(String[] argv) throws IOException, DecodeException {
    // The file is opened read-write and PMT payloads are rewritten in place; nothing else in the
    // file is changed.
    TransportPacketBag bag = new TransportPacketBag(argv[0], "rw");
    PMTAddSCTE35 x = new PMTAddSCTE35();
    int pmtpid = PictureHunter.findFirstPMTPID(bag, 1*1000000);
    if (pmtpid < 0) {
      throw new IllegalStateException("could not scan PAT");
    }
    for (MPEGTransportPacketDecoder pkt : bag) {
      if (pmtpid == pkt.getPID() && pkt.getPayloadUnitStartIndicator()) {
        x.rewritePMT(PATCommonDecoder.skipOffset(pkt.getPayloadBuffer()));
      }
    }
  }
  
  
  /**
   * Caching-based iterator for rewriting PMTs in a file:
   */
  public class RewritingIterator extends CachingIterator<MPEGTransportPacketDecoder> {
    private final Iterator<MPEGTransportPacketDecoder> base;
    private int pmtpid;
    
    public RewritingIterator(Iterator<MPEGTransportPacketDecoder> base, int pmtpid) {
      this.base = base;
      this.pmtpid = pmtpid;
    }

    @Override
    protected MPEGTransportPacketDecoder manufactureForCache() {
      if (!base.hasNext()) {
        return null;
      }
      MPEGTransportPacketDecoder pkt = base.next();
      try {
        if (pmtpid == pkt.getPID() && pkt.getPayloadUnitStartIndicator()) {
          rewritePMT(PATCommonDecoder.skipOffset(pkt.getPayloadBuffer()));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return pkt;
    }
  }
}
