/*
 * Displays a handler reference box. The constructor decodes the box buffer, and getReadout lists
 * the full-box version and flags, then the handler type and the name, beside a hex view of the box
 * bytes.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.HandlerReferenceBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class HandlerReferenceBox
  extends FullBox<HandlerReferenceBoxDecoder>
{
  public static final String DESCRIPTION =
      "handler reference box";

  public HandlerReferenceBox(
      PacketInterpreter parent_, ByteSequence buffer,
      long packetIndex)
    throws DecodeException
  {
    // A DecodeException thrown by the decoder propagates out of this constructor, so no node is
    // built for that box.
    super(parent_, packetIndex,
        new HandlerReferenceBoxDecoder(buffer));
  }

  public Component getReadout()
  {
    StringBuffer msg = new StringBuffer();
    msg.append(DESCRIPTION + "\n===\n");

    msg.append(fullBoxReport());
    msg.append(
        "handler type: " + uintWithString(dec.getHandlerType())+"\n" +
        report(dec, "name"));
    
    return scrolledTextWithHex(msg, dec.buffer);
  }

  public String treeLabel()
  {
    return DESCRIPTION;
  }

}
