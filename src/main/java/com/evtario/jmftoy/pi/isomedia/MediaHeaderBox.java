/*
 * Displays a media header box. getReadout lists the version and flags, then the creation and
 * modification times, timescale, duration and language, next to a hex view of the box bytes.
 * Decoding happens once, in the constructor.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.MediaHeaderBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class MediaHeaderBox
  extends FullBox<MediaHeaderBoxDecoder>
{
  public static final String DESCRIPTION =
      "media header box";

  public MediaHeaderBox(PacketInterpreter parent_,
      ByteSequence buffer,
      long packetIndex)
    throws DecodeException
  {
    // A DecodeException from the decoder propagates, so no node is built for a malformed box.
    super(parent_, packetIndex,
        new MediaHeaderBoxDecoder(buffer));
  }

  public Component getReadout()
  {
    StringBuffer msg = new StringBuffer();
    msg.append(DESCRIPTION + "\n===\n");

    msg.append(fullBoxReport());
    // Each report call adds one named field, in the order shown, after the full-box version and
    // flags.
    msg.append(
        report(dec, "creation time") +
        report(dec, "modification time") +
        report(dec, "timescale") +
        report(dec, "duration") +
        report(dec, "language"));
    
    return scrolledTextWithHex(msg, dec.buffer);
  }

  public String treeLabel()
  {
    return DESCRIPTION;
  }

}
