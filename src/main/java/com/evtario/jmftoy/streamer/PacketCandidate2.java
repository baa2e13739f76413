package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.TimeStamp;

/**
 * Useful functions, indexed by packet position in the transport multiplexer.
 */
public class PacketCandidate2 {
  public final TransportMultiplexer transportMultiplexer;
  /**
   * Index of a packet slot in the multiplexer, not a byte offset.
   */
  public final int position;

  public PacketCandidate2(TransportMultiplexer transportMultiplexer, int position) {
    this.transportMultiplexer = transportMultiplexer;
    this.position = position;
  }

  public void setPacket(ByteSequence buffer) {
    transportMultiplexer.setTransportPacketAt(position, buffer);
  }

  /**
   * PCR of packet at position.
   */
  public TimeStamp.F myPCR() {
    return transportMultiplexer.PCROfPacket(position);
  }
}
