/*
 * Interprets an access unit delimiter NAL unit as a tree node holding child packet interpreters
 * that are added through addChild. The readout combines the decoded primary picture type with a
 * PTS property stored on the buffer and a time code from any SEIPicTiming descendant. The tree
 * label and icon come from the children. The label summarizes the slices' NAL unit types, slice
 * types, picture order count LSBs and PPS ids. The icon is taken from the first child that offers
 * one.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.AccessUnitDelimiterDecoder;
import com.evtario.jmftoy.pi.FrobbableParentPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A packet interpreter for tree nodes corresponding to access unit delimiter NAL Units.
 */
public class AccessUnitDelimiter extends NALUnitDecodable<AccessUnitDelimiterDecoder> implements FrobbableParentPacketInterpreter {
  public AccessUnitDelimiter(TreeNode parent, ByteSequence buffer) throws DecodeException {
    super(parent, new AccessUnitDelimiterDecoder(buffer));
    children = new ArrayList();
  }

  public Component getReadout() {
    StringBuffer msg = new StringBuffer();
    msg.append(
        "access unit delimiter\n"
        + "==\n"
        + UnknownNALUnit.basicNALParameters(dec)
        + report(dec, "primary pic type")
      );
    msg.append("\n\n");
    // we store presentation time stamp as a property
    try {
      // The PTS is read as a property of byte 0 of the buffer. An IOException while reading it
      // only drops the PTS line from the readout.
      Object pts = dec.buffer.getProperty(0, "PTS");
      if (pts != null) {
        msg.append("PTS = " + pts + "\n");
      }
    } catch (IOException e) {
      // no op
    }
    // findDescendent searches below the direct children, so the time code comes from whichever
    // SEIPicTiming it returns first. When none is found, the time code line is omitted.
    SEIPicTiming found = (SEIPicTiming) findDescendent(SEIPicTiming.class);
    if (found != null) {
      msg.append("time code = " + found.timeCode() + "\n");
    }
    msg.append(
        "file offset : " + dec.buffer.getTrueOffset(0) + "\n"
        );
    return scrolledTextWithHex(msg, getBuffer());
  }

  public String treeLabel() {
    if (children.size() > 0) {
      return "AUD [" + sliceTypeStructure() + "]";
    }
    return "access unit delimiter";
  }

  public Icon treeIcon(DefaultTreeCellRenderer cellRenderer) {
    // The first child in list order with a non-null icon wins. If no child supplies one, the
    // superclass icon is used.
    for (Object x : children) {
      if (x instanceof PacketInterpreter) {
        PacketInterpreter pi = (PacketInterpreter) x;
        Icon icon = pi.treeIcon(cellRenderer);
        if (icon != null) {
          return icon;
        }
      }
    }
    return super.treeIcon(cellRenderer);
  }

  /**
   * Example with T as each slice's sliceTypeString: two type-1 slices with POC LSB 4 and PPS 0
   * yield "slices 1/T#4 PPS=0T PPS=0". The NAL type and POC are appended only when they change,
   * and entries have no separator between them.
   */
  public String sliceTypeStructure() {
    StringBuffer rval = new StringBuffer();
    int sliceCount=0;
    Integer nalUnitType = null;
    Long poc=null;
    for (Object o : children) {
      if (o instanceof NALSlice) {
        NALSlice sl = (NALSlice)o;
        if (nalUnitType == null) {
          nalUnitType = sl.dec.getNalUnitType();
          rval.append(nalUnitType + "/");
        } else {
          // A NAL type is written again only when it differs from the previous slice's, prefixed
          // with a comma.
          if (nalUnitType != sl.dec.getNalUnitType()) {
            nalUnitType = sl.dec.getNalUnitType();
            rval.append("," + nalUnitType + "/");
          }
        }
        if (sl.getChildCount() > 0) {
          PacketInterpreter pkt = (PacketInterpreter)sl.getChildAt(0);
          if (pkt instanceof SliceHeader) {
            SliceHeader sh = (SliceHeader) pkt;
            String slicePretty = sh.sliceTypeString();
            rval.append(slicePretty);
            if (sh.dec.poct0 != null) {
              if ((poc == null) || (sh.dec.poct0.picOrderCntLsb != poc)) {
                poc = sh.dec.poct0.picOrderCntLsb;
                rval.append("#" + poc);
              }
            }
            rval.append(" PPS=" + sh.dec.picParameterSetId);
          }
        }
        sliceCount++;
      }
    }
    return (sliceCount==1?"slice ":"slices ") + rval;
  }

  /**
   * Prefers the first NALSlice child, falls back to the first child of any kind, and returns null
   * when there are no children.
   */
  private PacketInterpreter importantChild() {
    if (children.isEmpty()) return null;
    for (PacketInterpreter packetInterpreter : children) {
      if (packetInterpreter instanceof NALSlice) {
        return packetInterpreter;
      }
    }
    return children.get(0);
  }

  public String sliceTypeString() {
    PacketInterpreter pi = importantChild();
    if (pi == null) return "";
    if (pi instanceof NALSlice) {
      return ((NALSlice) pi).sliceTypeString();
    }
    // An empty string means no children. "?" means the chosen child is not a slice.
    return "?";
  }

  public void addChild(PacketInterpreter child, DefaultTreeModel model) {
    addChild_(child, model);
  }
}
