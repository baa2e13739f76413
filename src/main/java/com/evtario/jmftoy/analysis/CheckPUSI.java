/*
 * Checks, for transport packets on one PID, that payload_unit_start_indicator agrees with whether
 * the payload begins with the 0x000001 prefix followed by a PES stream ID. A set flag on a packet
 * without payload, with too short a payload, a wrong prefix or a non-PES stream ID is an error. A
 * clear flag over a PES-like start is a warning. Any exception becomes an error diagnostic for
 * that packet.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.pi.MPEGElementaryStream;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;

/** checks the payload_unit_start_indicator of transport packets
 * on one PID against whether their payload begins with
 * a PES start code
 */
public class CheckPUSI implements TransportStreamScanner {
  private final int pid; 
  private final DiagnosticSink diagSink;
  public CheckPUSI(int pid, DiagnosticSink diagSink) {
    this.pid = pid;
    this.diagSink = diagSink;
  }

  public void processGarbage(PacketInterpreter p) { }
  public void processTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner) {
    try {
      int p = pkt.getPID();
      // Packets on other PIDs are ignored.
      if (p!=pid) return;
      if (pkt.decoder.hasPayload()) {
        ByteSequence buf = pkt.decoder.getPayloadBuffer();
        CommonDecoder subdec = new CommonDecoder(buf);
        if (pkt.decoder.getPayloadUnitStartIndicator()) {
          // Needs four bytes: the three-byte prefix and the stream ID byte.
          if (buf.hasByteAt(3)) {
            // Reads the first 24 bits as the prefix and the next 8 bits as the stream ID.
            int zeroZeroOne = subdec.integer(0,24);
            int streamId = subdec.integer(24,8);
            if (0x000001!=zeroZeroOne) {
              diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic(
                  "payload_unit_start_indicator=true for packet not beginning with 0x000001",
                  "is instead "+Util.hex(zeroZeroOne,6),
                  pkt.index));
            } else if (!MPEGElementaryStream.isPESPacketCode(streamId)) {
              diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic(
                  "payload_unit_start_indicator=true for packet with non-PES stream ID",
                  "stream ID = "+streamId,
                  pkt.index));
            }
          } else {
            diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic(
                "payload_unit_start_indicator=true for packet whose payload is too short to contain a PES start code",
                "length = "+buf.getLength(),
                pkt.index));
          }
        } else {
          // Short-circuit evaluation keeps the prefix from being read when fewer than four bytes
          // exist.
          if (
            buf.hasByteAt(3)
          && 0x000001==subdec.integer(0,24)
          && MPEGElementaryStream.isPESPacketCode(subdec.integer(24,8))) {
            /* has start code but PUSI=false */
            diagSink.diagnostic(new DiagnosticSink.WarningDiagnostic(
                "payload_unit_start_indicator=false but there is a PES-like start code at the beginning of the payload",
                "stream ID = "+subdec.integer(24,8),
                pkt.index));
          }
        }
      } else {
        // No payload means nothing can start, so a set flag is an error.
        if (pkt.decoder.getPayloadUnitStartIndicator()) {
          diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic("payload_unit_start_indicator=true for packet lacking payload", pkt.index));
        }
      }
    }
    catch (Exception e) { diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic(e,pkt.index)); e.printStackTrace(); }
  }
  public void transportPostprocess() { }
}
