/*
 * Receives finished transport packets, each with its PCR and a random-access flag.
 */
package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.TimeStamp;

public interface PacketSink {
  void sendPacket(ByteSequence packet, TimeStamp.F pcr, boolean randomAccess);
}
