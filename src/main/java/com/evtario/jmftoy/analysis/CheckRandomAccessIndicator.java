/*
 * Checks video packets that have random_access_indicator set. When payload_unit_start_indicator is
 * set, checkRAI2 decodes the PES header, reads its PTS flag and searches the PES payload for a
 * 0xB3 start code or a sequence parameter set. For a random access packet it reports only the
 * first missing item, in this order: PES start, PTS, sequence header, then a PCR if the video PID
 * also carries the PCR. Every message is an error diagnostic, and exceptions are reported through
 * the same path.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.io.IOException;

/** Checks that every video packet with random_access_indicator set
 * starts a PES packet that has a PTS and a sequence header,
 * and, if the video PID also carries the PCR, that it has a PCR.
 */
public class CheckRandomAccessIndicator implements TransportStreamScanner {
  private DiagnosticSink diagSink;
  /**
   * Only packets on video_PID are checked; PCR_PID only decides whether a PCR is also required.
   */
  int PCR_PID, video_PID;
  public CheckRandomAccessIndicator(DiagnosticSink diagSink,
      int PCR_PID, int video_PID) {
    this.diagSink = diagSink;
    this.PCR_PID = PCR_PID;
    this.video_PID = video_PID;
  }
  /**
   * Every message from this class is an error.
   */
  private void addMessage(String message, Long packetNumber) {
    diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic(message,packetNumber));
  }
  
  public void processGarbage(PacketInterpreter p) { }
  public void processTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner) {
    try {
      int pid = pkt.getPID();
      if (pid==video_PID) {
        checkRAI2(pkt,pkt.index,pid==PCR_PID);
      }
    } catch (Exception e) { addMessage(e.getLocalizedMessage(), pkt.index); }
  }

  /**
   * Exceptions from decoding propagate to processTransportPacket, which turns them into messages.
   */
  public void checkRAI2(MPEGTransportPacket pkt, Long packetNumber, boolean is_pcr_pid) throws IOException, DecodeException {
    boolean has_PTS = false, has_seq = false;
    boolean PUSI = pkt.decoder.getPayloadUnitStartIndicator();
    if (PUSI) {
      ByteSequence payloadBuffer = pkt.decoder.getPayloadBuffer();
      ElementaryPacketDecoder pes = new ElementaryPacketDecoder(payloadBuffer,true);
      has_PTS = pes.hasPTS();
      int phl = pes.getHeaderLength();
      // The search starts after the PES header, so header bytes cannot match a start code.
      ShiftedSequence pesPayload = new ShiftedSequence(payloadBuffer,phl);
      has_seq = VODTransportStream.hasStartCode(pesPayload,0xB3)
             || VODTransportStream.hasSequenceParameterSet(pesPayload);
    }
    // Both flags are false when the packet has no adaptation field.
    boolean random_access = pkt.decoder.hasAdaptation() && pkt.decoder.getAdaptation().getRandomAccessIndicator();
    boolean has_PCR = pkt.decoder.hasAdaptation() && pkt.decoder.getAdaptation().getPCRFlag();
    if (random_access) {
      // The else-if chain yields at most one message per packet.
      if (!PUSI) addMessage("random_access_indicator set on packet lacking PES", packetNumber);
      else if (!has_PTS) addMessage("random_access_indicator set on packet lacking PTS", packetNumber);
      else if (!has_seq) addMessage("random_access_indicator set on packet lacking sequence header", packetNumber);
      else if (is_pcr_pid) {
        if (!has_PCR) addMessage("random_access_indicator set on packet lacking PCR", packetNumber);
      }
    }
  }

  public void transportPostprocess() { }
}
