/*
 * Callbacks AC3StreamAssembler calls: skipped bytes, each parsed AC3 packet, then end of stream.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.pi.PacketInterpreter;

public interface AC3PacketScanner {
  public void skipGarbage(ByteSequence buffer);
  public void processAC3Packet(PacketInterpreter pkt);
  public void ac3Postprocess();
}
