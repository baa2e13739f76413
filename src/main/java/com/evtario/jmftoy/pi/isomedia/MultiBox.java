/*
 * Base for container boxes with no full-box header. The constructor parses the bytes after the box
 * header into child nodes with childrenList, and getReadout shows the tree label, the base report
 * and a hex view. Subclasses supply only a decoder and a label.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.isomedia.BoxPacketDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

public abstract class MultiBox<D extends BoxPacketDecoder>
  extends BoxPacket<D>
{
  public MultiBox(PacketInterpreter parent_,
      long packetIndex_,
      D dec_,
      Set<Long> unrecognizedBoxTypes,
      DefaultTreeModel model_)
  {
    super(parent_, packetIndex_, dec_);
    // Must follow super, because payloadBuffer reads dec, which the superclass constructor sets.
    children =
      childrenList(payloadBuffer(),
        unrecognizedBoxTypes, model_);
  }

  public Component getReadout()
  {
    StringBuffer msg = new StringBuffer();
    msg.append(treeLabel() + "\n===\n");

    msg.append(baseReport());
    
    return scrolledTextWithHex(msg, dec.buffer);
  }

  public ByteSequence payloadBuffer()
  {
    // boff_afterBH is a bit offset, divided by 8 to give a byte start. For example, an offset of
    // 64 bits makes the payload begin at byte 8 of the box.
    return new ShiftedSequence(dec.buffer, dec.boff_afterBH / 8);
  }

}
