/*
 * Checks the adaptation field of each transport packet and sends errors, tagged with the packet's
 * PID and index, to a DiagnosticsPanel. Stuffing bytes must all be 0xff, and the reserved bits of
 * the PCR, OPCR and extension must be all 1s; each failed check gives its own diagnostic. A
 * decoding exception becomes a single "broken adaptation" diagnostic, and an
 * UndeclaredThrowableException is unwrapped to its cause's message.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.MessageFormat;

public class AdaptationAnalyzer
implements TransportStreamScanner {
  private DiagnosticsPanel diag;
  public AdaptationAnalyzer(DiagnosticsPanel diag) { this.diag = diag; }
  public void processGarbage(PacketInterpreter p) { /* nothing */ }
  public void processTransportPacket(MPEGTransportPacket pkt,
                                     ScanTransportPackets scanner) {
    try {
      TransportPacketAdaptationDecoder adaptation = pkt.decoder.getAdaptation();
      // Packets without an adaptation field are not checked.
      if (null == adaptation) return;
      if (badStuffing(adaptation)) diagnosePacket(pkt, "adaptation stuffing was not 0xff");
      if (adaptation.badPCRReserved()) diagnosePacket(pkt, "reserved bits in PCR should be all-1s");
      if (adaptation.badOPCRReserved()) diagnosePacket(pkt, "reserved bits in OPCR should be all-1s");
      if (adaptation.badExtensionReserved())
        diagnosePacket(pkt, "reserved bits in adaptation_field_extension should be all-1s");
    } catch (UndeclaredThrowableException r) {
      // Reports the wrapped cause's message rather than the wrapper's.
      String message = r.getCause().getLocalizedMessage();
      diagnosePacket(pkt,
                     MessageFormat.format("broken adaptation : {0}",
                                          message));
    } catch (Exception e) {
      String message = e.getLocalizedMessage();
      diagnosePacket(pkt, MessageFormat.format("broken adaptation : {0}", message));
    }
  }
  
  public void transportPostprocess() { /* nothing */ }

  private void diagnosePacket(MPEGTransportPacket pkt, String message) {
    String detail = MessageFormat.format("PID {0}", Integer.valueOf(pkt.getPID()));
    diag.diagnostic(new DiagnosticSink.ErrorDiagnostic(message, detail, Long.valueOf(pkt.index)));
  }
  
  /**
   * Scans from the stuffing offset to the end of the adaptation buffer; any byte other than 0xff
   * returns true, and an empty range returns false. Example: stuffing offset 7 in a 10-byte buffer
   * checks bytes 7, 8 and 9.
   */
  public static boolean badStuffing(TransportPacketAdaptationDecoder adaptation) 
  throws IOException {
    int padding = adaptation.getStuffingOffset();
    for (int i = padding; adaptation.buffer.hasByteAt(i); ++i)
      if (0xff != adaptation.buffer.getUnsignedByte(i)) return true;
    return false;
  }  
}
