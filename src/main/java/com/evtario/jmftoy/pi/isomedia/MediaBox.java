/*
 * Container box labeled "media box". It uses a plain BoxPacketDecoder and relies on MultiBox to
 * parse the boxes after its header into child nodes. BOX_TYPE is its four-character type as a
 * number.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.BoxPacketDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

public class MediaBox
  extends MultiBox<BoxPacketDecoder>
{
  // "mdia"
  public static final long BOX_TYPE = 1835297121L;

  public MediaBox(PacketInterpreter parent_,
      ByteSequence buffer,
      long packetIndex,
      Set<Long> unrecognizedBoxTypes,
      DefaultTreeModel model_)
    throws DecodeException
  {
    // A DecodeException from the decoder propagates. The set of unrecognized types and the tree
    // model go to MultiBox for the child parsing.
    super(parent_, packetIndex,
        new BoxPacketDecoder(buffer), 
        unrecognizedBoxTypes,
        model_);
  }

  public String treeLabel()
  {
    return "media box";
  }

}
