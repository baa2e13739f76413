package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.text.MessageFormat;

/** Warns about PIDs which, shifted right by some number of bits,
 * have the sync byte 0x47 as their lowest byte, so that the
 * sync byte is emulated within the packet header.
 * <p>
 * So, we grab every single transport packet and look
 * to see if such a situation is developing.
 */
public class ComplainBadPIDs implements TransportStreamScanner {
  private final DiagnosticSink sink;
  public ComplainBadPIDs(DiagnosticSink sink) { this.sink = sink; }

  public void processGarbage(PacketInterpreter p) { }
  /**
   * PIDs are 13 bits, so shifting right until below 0x47 tests every window of 8 bits. For
   * example, PID 0x8E shifted by 1 gives 0x47. Only the first match per packet is reported, and
   * every packet on such a PID repeats it.
   */
  public void processTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner) {
    int originalPid = pkt.getPID(), pid = originalPid;
    int shift = 0;
    while (pid>=0x47) {
      if (0x47==(pid&0xFF)) {
        String msg = MessageFormat.format("Sync byte emulated within PID {0}", Integer.valueOf(originalPid));
        String detail = MessageFormat.format(
            "({0}>>{1})&0xff == {2}",
              Integer.valueOf(originalPid),
              Integer.valueOf(shift),
              Integer.valueOf(0x47));
        sink.diagnostic(new DiagnosticSink.WarningDiagnostic(msg, detail, pkt.index));
        return;
      }
      pid >>= 1; shift++;
    }
  }
  public void transportPostprocess() { }
}
