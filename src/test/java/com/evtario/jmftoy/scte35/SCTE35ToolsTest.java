/*
 * Checks the SCTE-35 writers by reading their output back through the project's own PMT and
 * splice_info_section decoders. Each test copies the bundled mpeg2.ts to a temp file, runs a
 * writer that produces the copy's path plus ".new", and reopens both files as TransportPacketBags.
 * scte35PID finds the SCTE-35 elementary PID in the rewritten PMT, and sections decodes every
 * packet on that PID as a splice_info_section. The checks cover file lengths, where marker packets
 * sit relative to a PCR, and the splice time and unique program id that the avail text carried.
 */
package com.evtario.jmftoy.scte35;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.scte35.SpliceInfoSectionDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.seeker.AvailEdit;
import com.evtario.jmftoy.seeker.EditList;
import com.evtario.jmftoy.seeker.PCRCatalog;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The SCTE-35 writers, read back through the project's own PMT and splice_info_section decoders.
 */
public class SCTE35ToolsTest {

  /**
   * Works on a throwaway copy so that writers producing a sibling ".new" file never touch the
   * classpath resource.
   */
  static File sample() throws Exception {
    File f = File.createTempFile("scte35", ".ts");
    f.deleteOnExit();
    Files.copy(SCTE35ToolsTest.class.getResourceAsStream("/streams/mpeg2.ts"), f.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    return f;
  }

  /** PID of the SCTE-35 element in the first PMT, or -1. */
  static int scte35PID(TransportPacketBag bag) {
    // Uses only the first PMT found; the loop returns the first element whose descriptor reports
    // SCTE-35, and -1 means no such element exists.
    MPEGProgramMapTable pmt = PictureHunter.findPMT(bag, 100000);
    for (PacketInterpreter pi : pmt.streamInfo) {
      if (pi instanceof ProgramElement) {
        ProgramMapTableDecoder.ProgramElementDescriptor d = ((ProgramElement) pi).decoder;
        if (d.isSCTE35()) return d.getElementaryPID();
      }
    }
    return -1;
  }

  /** The splice_info_sections carried on pid, each from a packet whose payload starts a section. */
  static List<SpliceInfoSectionDecoder> sections(TransportPacketBag bag, int pid) throws Exception {
    List<SpliceInfoSectionDecoder> rval = new ArrayList<SpliceInfoSectionDecoder>();
    // Assumes every packet on pid starts a section: the first payload byte is read as the PSI
    // pointer_field, which gives how many bytes to skip before the section begins.
    for (MPEGTransportPacketDecoder pkt : bag) {
      if (pkt.getPID() != pid) continue;
      byte[] payload = new byte[(int) pkt.getPayloadBuffer().getLength()];
      for (int i = 0; i < payload.length; i++) payload[i] = pkt.getPayloadBuffer().getByte(i);
      int pointer = payload[0] & 0xff;
      // Worked example: for a 184-byte payload with pointer 0, the section is the 183 bytes that
      // follow the pointer byte.
      byte[] sect = new byte[payload.length - 1 - pointer];
      System.arraycopy(payload, 1 + pointer, sect, 0, sect.length);
      rval.add(new SpliceInfoSectionDecoder(new ByteArraySequence(sect)));
    }
    return rval;
  }

  /** "write SCTE35" (IFrameBrowser's menu, PMTAddSCTE35's demo): PMT gains an SCTE-35 element, null packets carry the splice_insert. */
  @Test
  public void insertTimelySCTE35WritesPMTAndSplices() throws Exception {
    File src = sample();
    File dst = new File(src.getPath() + ".new");
    dst.deleteOnExit();
    TransportPacketBag bag = new TransportPacketBag(src, "r");
    EditList el = PMTAddSCTE35.editListFor(bag);
    // The avail puts its in point at time code 0:0:0:20, and its last field, 7, is the value read
    // back below as each splice_insert's unique program id.
    PMTAddSCTE35.addAvailsFromFile(el, new StringReader("NULL,0:0:0:20,NULL,NULL,7"));
    TimeStamp in = el.get(0).in;
    // counted, as the browser's time codes are, from the first picture shown (PTS 129003, DTS 126000): picture 20 at 29.97 fps
    assertEquals(129003 + 20 * 3003, in.asLong());
    PMTAddSCTE35.insertTimelySCTE35(src, dst, el.edits);

    // Equal lengths show that the PMT and the splices took the place of existing packets rather
    // than adding packets.
    assertEquals(src.length(), dst.length());
    TransportPacketBag out = new TransportPacketBag(dst, "r");
    // The source has no SCTE-35 element, so every element found in the output was added by the
    // writer.
    assertEquals(-1, scte35PID(bag));
    int pid = scte35PID(out);
    assertTrue("SCTE-35 element in the new PMT", pid > 0);
    List<SpliceInfoSectionDecoder> secs = sections(out, pid);
    assertTrue("splice_info_sections placed", secs.size() > 0);
    for (SpliceInfoSectionDecoder s : secs) {
      // Each placed section must decode back to exactly the in point computed above.
      assertEquals(in, TimelySCTE35Nulljacker.timeFor(s));
      assertEquals(7, ((com.evtario.jmftoy.decoders.scte35.SpliceInsertCommandDecoder) s.spliceCommand).getUniqueProgramId());
    }
  }

  /** PMTAddSCTE35 main: file.new, same length, whose PMT has the SCTE-35 element (main's own avails, at 30 min and 2 h, lie past the sample: no splice). */
  @Test
  public void pmtAddSCTE35MainWritesNewWithSCTE35Element() throws Exception {
    File src = sample();
    File dst = new File(src.getPath() + ".new");
    dst.deleteOnExit();
    // main takes only the input path and writes the ".new" file itself, which is why dst is only
    // derived here and not passed in.
    PMTAddSCTE35.main(new String[] { src.getPath() });
    assertEquals(src.length(), dst.length());
    TransportPacketBag out = new TransportPacketBag(dst, "r");
    int pid = scte35PID(out);
    assertTrue("SCTE-35 element in the new PMT", pid > 0);
    // The PMT entry is written even though no splice falls inside the sample, so the PID exists
    // but carries no sections.
    assertEquals(0, sections(out, pid).size());
  }

  static File text(String s) throws Exception {
    File f = File.createTempFile("marks", ".txt");
    f.deleteOnExit();
    Files.write(f.toPath(), s.getBytes(StandardCharsets.US_ASCII));
    return f;
  }

  /**
   * BigBandKludge main: a ProgramStart packet ahead of the stream and a ProgramEnd after it, a ProgramEnd then a
   * ProgramStart(1) in null packets before the boundary's PCR, and the avail's splice_insert.
   */
  @Test
  public void bigBandKludgeMainPlacesProgramMarkers() throws Exception {
    File src = sample();
    File dst = new File(src.getPath() + ".new");
    dst.deleteOnExit();
    File boundaries = text("NULL,0:0:0:03,NULL,NULL\n");
    BigBandKludge.main(new String[] { src.getPath(), boundaries.getPath(), text("NULL,0:0:0:20,NULL,NULL,7\n").getPath() });
    byte[] b = Files.readAllBytes(dst.toPath());
    // Only two packets are added, the leading ProgramStart and the trailing ProgramEnd; the
    // markers at the boundary go into existing null packets.
    assertEquals(src.length() + 2 * 188, b.length);
    List<Integer> starts = new ArrayList<Integer>(), ends = new ArrayList<Integer>();
    for (int at = 0; at < b.length; at += 188) {
      String head = new String(b, at + 4, 12, StandardCharsets.US_ASCII);
      // PID 0x1FFF is the null PID; the marker's name is read from the 12 bytes that follow the
      // 4-byte packet header.
      if (b[at + 1] == 0x1f && b[at + 2] == (byte) 0xff && head.startsWith("ProgramStart")) starts.add(at);
      if (b[at + 1] == 0x1f && b[at + 2] == (byte) 0xff && head.startsWith("ProgramEnd")) ends.add(at);
    }
    // Exactly two ProgramStarts, the first at offset 0; because the list's own second entry is
    // used, this line fixes only the count and the first position.
    assertEquals(Arrays.asList(0, starts.get(1)), starts);
    // Exactly two ProgramEnds, and the last of them is the final packet of the file.
    assertEquals(Arrays.asList(ends.get(0), b.length - 188), ends);
    assertTrue(ends.get(0) < starts.get(1));
    byte[] start1 = BigBandKludge.programStart(1, "eggs".getBytes());
    // The boundary's ProgramStart payload must match, byte for byte, what programStart(1, "eggs")
    // builds.
    assertTrue(Arrays.equals(start1, Arrays.copyOfRange(b, starts.get(1) + 4, starts.get(1) + 4 + start1.length)));

    EditList marks = PMTAddSCTE35.editListFor(new TransportPacketBag(src, "r"));
    PMTAddSCTE35.addAvailsFromFile(marks, new java.io.FileReader(boundaries));
    TransportPacketBag out = new TransportPacketBag(dst, "r");
    // The boundary's in time is rebuilt from the same text the kludge read, and the catalog turns
    // it into the byte offset of the matching PCR on PID 481.
    long pcrOffset = new PCRCatalog(out, 481).getOffsetOfPCR(marks.get(0).in.toD());
    // The ProgramStart must sit at or before that PCR, but no more than 100 packets (18800 bytes)
    // ahead of it.
    assertTrue(starts.get(1) + " before " + pcrOffset, starts.get(1) <= pcrOffset && starts.get(1) > pcrOffset - 188 * 100);
    List<SpliceInfoSectionDecoder> secs = sections(out, scte35PID(out));
    assertTrue(secs.size() > 0);
    assertEquals(7, ((com.evtario.jmftoy.decoders.scte35.SpliceInsertCommandDecoder) secs.get(0).spliceCommand).getUniqueProgramId());
  }

  /**
   * The PCR lookup that places BigBandKludge's markers: in h264.ts the jump for PCR 154966 lands on PCR 64902.96, 63
   * ticks short of the one-second preroll, so the lookup scans on from there to the PCRs at 127663 and 130107.
   */
  @Test(timeout = 10000)
  public void pcrLookupScansOnWhenItsJumpLandsShortOfThePreroll() throws Exception {
    File f = new File(SCTE35ToolsTest.class.getResource("/streams/h264.ts").toURI());
    // The lookup has to go past the PCR its jump lands on and scan forward; it ends at byte offset
    // 127731, and the timeout catches a scan that never finishes.
    assertEquals(127731, new PCRCatalog(new TransportPacketBag(f, "r"), 256).getOffsetOfPCR(new TimeStamp.D(154966, 0.0)));
  }
}
