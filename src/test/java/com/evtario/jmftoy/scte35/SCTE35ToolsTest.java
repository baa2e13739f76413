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
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The SCTE-35 writers, read back through the project's own PMT and splice_info_section decoders.
 */
public class SCTE35ToolsTest {

  static File sample() throws Exception {
    File f = File.createTempFile("scte35", ".ts");
    f.deleteOnExit();
    Files.copy(SCTE35ToolsTest.class.getResourceAsStream("/streams/mpeg2.ts"), f.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    return f;
  }

  /** PID of the SCTE-35 element in the first PMT, or -1. */
  static int scte35PID(TransportPacketBag bag) {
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
    for (MPEGTransportPacketDecoder pkt : bag) {
      if (pkt.getPID() != pid) continue;
      byte[] payload = new byte[(int) pkt.getPayloadBuffer().getLength()];
      for (int i = 0; i < payload.length; i++) payload[i] = pkt.getPayloadBuffer().getByte(i);
      int pointer = payload[0] & 0xff;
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
    PMTAddSCTE35.addAvailsFromFile(el, new StringReader("NULL,0:0:0:20,NULL,NULL,7"));
    TimeStamp in = el.get(0).in;
    PMTAddSCTE35.insertTimelySCTE35(src, dst, el.edits);

    assertEquals(src.length(), dst.length());
    TransportPacketBag out = new TransportPacketBag(dst, "r");
    assertEquals(-1, scte35PID(bag));
    int pid = scte35PID(out);
    assertTrue("SCTE-35 element in the new PMT", pid > 0);
    List<SpliceInfoSectionDecoder> secs = sections(out, pid);
    assertTrue("splice_info_sections placed", secs.size() > 0);
    for (SpliceInfoSectionDecoder s : secs) {
      assertEquals(in, TimelySCTE35Nulljacker.timeFor(s));
      assertEquals(7, ((com.evtario.jmftoy.decoders.scte35.SpliceInsertCommandDecoder) s.spliceCommand).getUniqueProgramId());
    }
  }
}
