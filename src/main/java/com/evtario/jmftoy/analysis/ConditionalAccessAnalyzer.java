package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.ConditionalAccessTable;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketPayload;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

/** Collects statistics about the Conditional Access Table.
 * <p>
 * Each run of compatible tables is gathered into one CATStats,
 * reported together with the PCR span, to show
 * <ul>
 * 	<li> what the table contains</li>
 * 	<li> at what locations it varies</li>
 * 	<li> at what intervals it is broadcast</li>
 * </ul>
 */
public class ConditionalAccessAnalyzer implements TransportStreamScanner {
  ArrayList stats = new ArrayList();
  CATStats current = null;
  PCRSpanner pcrSpanner = new PCRSpanner();

  public void processGarbage(PacketInterpreter p) { }
  /**
   * Returns null when there is no payload or the section is not table_id 0x01. The pointer_field
   * in byte 0 gives the bytes to skip before the section. With pointer 0, the table starts at byte
   * 1.
   */
  public static ConditionalAccessTable getCAT(MPEGTransportPacket pkt) throws IOException, DecodeException {
    PacketPayload payload = pkt.payload;
    if (payload==null) return null;
    int pointerField = payload.getBuffer().getUnsignedByte(0);
    int newOffset = 1+pointerField;
    ByteSequence subBuffer = new ShiftedSequence(payload.getBuffer(), newOffset);
    byte tableID = payload.getBuffer().getByte(1+pointerField);
    if (tableID != 0x01) return null;
    return new ConditionalAccessTable(null, subBuffer);
  }
  public void processTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner) {
    // The PCR is tracked on every PID before filtering, so the spans in the report cover the whole
    // stream.
    try { pcrSpanner.checkPCR(pkt); } catch (Exception e) { e.printStackTrace(); }
    // PID 1 carries the Conditional Access Table.
    if (1!=pkt.getPID()) return;
    try {
      ConditionalAccessTable cat = getCAT(pkt);
      if (cat == null) return;
      // A new run begins each time the table stops being compatible with the current one, so a
      // table that returns to an earlier form starts another run.
      if (current == null
      || !current.compatible(cat.decoder)) {
        current = new CATStats(cat.decoder);
        stats.add(current);
      }
      current.analyze(cat.decoder,pkt.index);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (DecodeException e) {
      e.printStackTrace();
    }
  }
  public void transportPostprocess() { }
  /**
   * Runs are reported in the order they began.
   */
  public void report(PrintWriter pw) {
    Iterator iter = stats.iterator();
    while (iter.hasNext()) {
      CATStats catStats = (CATStats)iter.next();
      catStats.report(pw, pcrSpanner);
    }
  }
}
