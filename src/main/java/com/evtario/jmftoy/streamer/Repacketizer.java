/*
 * Abstract stage built on SlidingBuffer that reads a packetized elementary stream through process,
 * which may throw decode or I/O errors.
 */
package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;

import java.io.IOException;

public abstract class Repacketizer extends SlidingBuffer {

  /**
   * Process a packetized elementary stream.
   */
  abstract public void process(ElementaryPacketDecoder packetizer) throws DecodeException, IOException;

  /**
   * Unlike process, flush declares no checked exceptions.
   */
  abstract public void flush();

}
