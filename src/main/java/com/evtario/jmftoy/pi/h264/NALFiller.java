/*
 * Represents a filler NAL unit (type 12) as a tree node with a fixed label, icon and hex readout.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.NALUnitDecoder;
import com.evtario.jmftoy.pi.CommonPacketInterpreter;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

public class NALFiller extends NALUnit {
  protected ByteSequence buffer;

  public static final int UNIT_TYPE = 12;

  private static final Icon ICON = CommonPacketInterpreter.grabIcon("filler.png");

  public NALFiller(TreeNode parent, ByteSequence buffer) throws DecodeException {
    super(parent);
    FrankensteinByteSequence fbs = new FrankensteinByteSequence();
    // Payload parsing begins 4 bytes into the buffer. The returned count plus those 4 bytes sets
    // the unit's length; for example, a count of 10 trims the buffer to 14 bytes. The
    // FrankensteinByteSequence receives the parsed payload, and nothing else here uses it.
    long x = 4 + NALUnitDecoder.parsePayload(new ShiftedSequence(buffer, 4), fbs);
    this.buffer = buffer.shrunk(x);
  }

  public ByteSequence getBuffer() {
    return buffer;
  }

  public Component getReadout() {
    return scrolledTextWithHex("filler", buffer);
  }

  public String treeLabel() {
    return "filler";
  }

  public Icon treeIcon(DefaultTreeCellRenderer cellRenderer) {
    return ICON;
  }
}
