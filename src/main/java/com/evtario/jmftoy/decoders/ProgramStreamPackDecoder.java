/*
 * Reads a fixed 12-byte program stream pack header, cutting the view to 12 bytes, and exposes the
 * 33-bit clock reference base from bit 36 and a 22-bit mux rate from bit 73.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteSequence;

/**
 * program stream pack header of fixed 12-byte length
*/

public class ProgramStreamPackDecoder extends CommonDecoder {
  public ProgramStreamPackDecoder(ByteSequence buffer) throws DecodeException {
    super(buffer);
    shrinkBuffer(12);
  }
  public static final int START_CODE = 0xBA;
  public TimeStamp getSystemClockReferenceBase() throws DecodeException {
    return ElementaryPacketDecoder.get33int(this, 4*8+4);
  }
  public int getProgramMuxRate() {
    return integer(72+1, 22);
  }
}
