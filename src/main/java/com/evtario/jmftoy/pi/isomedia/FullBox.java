/*
 * Base for boxes decoded by a FullBoxDecoder: it adds a report of the version field and the 24
 * flag bits, which subclasses place after the base report and before their own fields.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.decoders.isomedia.FullBoxDecoder;

import javax.swing.tree.TreeNode;

public abstract class FullBox<D extends FullBoxDecoder>
  extends BoxPacket<D>
{
  public FullBox(TreeNode parent_, long index_, D dec_)
  {
    super(parent_, index_, dec_);
  }

  public String fullBoxReport()
  {
    StringBuilder rval =
        new StringBuilder(baseReport());
    rval.append(report(dec, "version"));
    rval.append("flags:");
    // The loop prints the 24 flags in index order as six groups of four, each group preceded by a
    // space; if only getFlag(23) is true, the result is " 0000 0000 0000 0000 0000 0001".
    for (int i = 0; i < 24; i++) {
      if ((i & 3) == 0)  rval.append(' ');
      rval.append(dec.getFlag(i) ? '1' : '0');
    }
    rval.append("\n");
    
    return rval.toString();
  }
}
