package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.io.IOException;

/**
 * Source for an SI PID: it keeps no byte queue and instead fills every free bin the assigner
 * offers with the same payload.
 */
public class PIDGobForSI extends PIDGob {

  private int finalizedCursor = 0;

  public PIDGobForSI(int PID, int bitRate) {
    super(PID, bitRate, 0);
  }

  /**
   * SI PIDs contribute no PMT element.
   */
  public ByteSequence fabricatePMTElement(int pid) {
    return null;
  }

  /**
   * SI PIDs have no start time of their own.
   */
  public TimeStamp earliestFileStart() {
    return TransportMultiplexer.MAGIC_DO_NOT_CARE_TIMESTAMP;
  }

  /**
   * Nothing to do because we don't maintain a queue of bytes to send.
   */
  public void flush(BinAssignerPlus binAssignerPlus) {
  }

  /**
   * Our cursor is always the latest that we've updated.
   */
  public int getFinalizedCursor() {
    return finalizedCursor;
  }

  /**
   * Squeeze as many SI packets as we can for as many empty bins as we can reach.
   */
  public void addMoreSI_(int pid, ByteSequence si_payload, BinAssignerPlus ba, TransportMultiplexer transportMultiplexer) {
    // Runs until the assigner has no target left. A failed fabrication is printed and does not end
    // the loop.
    while (true) {
      PacketCandidate2 tgt = ba.nextPacketTarget(transportMultiplexer.transportQueue.size() + transportMultiplexer.retiredPacketCount);
      if (null == tgt) {
        break;
      }
      try {
        if (0 == pid) {
          System.out.println("pid " + pid + " CC=" + continuityCounter);
        }
        ByteSequence pkt = MPEGTransportPacketDecoder.fabricate(
              true,
              false,
              pid,
              continuityCounter++,
              null,
              si_payload,
              0xFF);
        tgt.setPacket(pkt);
        // After the loop this holds the position of the last bin filled, and it stays unchanged
        // when no bin was offered.
        finalizedCursor = tgt.position; // Tricky cheat! Cursor points to packets, not bytes.
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

}
