/*
 * Displays a movie header box. getReadout lists the version and flags, then the times, timescale,
 * duration, rate and volume, the 3×3 matrix and the next track ID, beside a hex view of the box
 * bytes.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.MovieHeaderBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class MovieHeaderBox
  extends FullBox<MovieHeaderBoxDecoder>
{
  public static final String DESCRIPTION =
      "movie header box";

  public MovieHeaderBox(PacketInterpreter parent_,
      ByteSequence buffer,
      long packetIndex)
    throws DecodeException
  {
    // A DecodeException from the decoder propagates, so no node is built for a malformed box.
    super(parent_, packetIndex,
        new MovieHeaderBoxDecoder(buffer));
  }

  public Component getReadout()
  {
    StringBuffer msg = new StringBuffer();
    msg.append(DESCRIPTION + "\n===\n");

    msg.append(fullBoxReport());
    msg.append(
        report(dec, "creation time") +
        report(dec, "modification time") +
        report(dec, "timescale") +
        report(dec, "duration") +
        report(dec, "rate") +
        report(dec, "volume"));
    msg.append("matrix:\n");
    // Prints getMatrix(r, c) row by row, each row bracketed and each entry followed by a tab, e.g.
    // "[a<tab>b<tab>c<tab>]".
    for (int r = 0; r < 3; r++) {
      msg.append("[");
      for (int c = 0; c < 3; c++) {
        msg.append(""+dec.getMatrix(r, c) + "\t");
      }
      msg.append("]\n");
    }
    msg.append(report(dec, "next track ID"));
    
    return scrolledTextWithHex(msg, dec.buffer);
  }

  public String treeLabel()
  {
    return DESCRIPTION;
  }

}
