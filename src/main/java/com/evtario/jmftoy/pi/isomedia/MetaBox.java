/*
 * Meta box: a full box whose payload is itself a sequence of child boxes. The children are parsed
 * in the constructor from the bytes after the full-box header, so unlike MultiBox the payload
 * skips the version and flags as well. The readout shows only the version, flags and hex dump; the
 * children appear as tree nodes.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.MetaBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

public class MetaBox
  extends FullBox<MetaBoxDecoder>
{
  public static final String DESCRIPTION = "meta box";

  public MetaBox(PacketInterpreter parent_,
      ByteSequence buffer_,
      long packetIndex_,
      Set<Long> unrecognizedBoxTypes,
      DefaultTreeModel model_)
    throws DecodeException
  {
    super(parent_, packetIndex_,
        new MetaBoxDecoder(buffer_));
    // Runs after super so that dec, which payloadBuffer reads, is already set.
    children =
      childrenList(payloadBuffer(),
        unrecognizedBoxTypes, model_);
  }

  public Component getReadout()
  {
    StringBuffer msg = new StringBuffer();
    msg.append(DESCRIPTION + "\n===\n");

    msg.append(fullBoxReport());
    
    return scrolledTextWithHex(msg, dec.buffer);
  }

  public String treeLabel()
  {
    return DESCRIPTION;
  }


  public ByteSequence payloadBuffer()
  {
    // boff_afterFull is a bit offset, divided by 8 to give a byte start. For example, an offset of
    // 96 bits makes the payload begin at byte 12 of the box.
    return new ShiftedSequence(dec.buffer, dec.boff_afterFull / 8);
  }
}
