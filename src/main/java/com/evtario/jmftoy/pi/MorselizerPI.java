/*
 * Breaks a long flat list of packet nodes into a tree of range nodes, so that no node holds more
 * than QUANTUM children. subdivide picks a chunk size and builds one MorselizerPI per chunk. Each
 * such node labels itself with the first and last entry of its range, then calls subdivide again
 * on that range, until a range fits within QUANTUM entries and becomes a view of the list.
 */
package com.evtario.jmftoy.pi;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

public class MorselizerPI extends ParentPacketInterpreter {
  
  private String desc;

  public MorselizerPI(TreeNode parent, List allChildren, int base, int length) {
    super(parent);
    
    if (length<1) {
      desc = Messages.getString("MorselizerPI.0"); //$NON-NLS-1$
      
    } else {
      PacketInterpreter iHead = (PacketInterpreter)allChildren.get(base);
      int h = base+length-1;
      PacketInterpreter iTail;
      long headNumber, tailNumber;
      while(true) {
        try {
          // If fetching the tail throws, h is clamped to the list's last index when it is past it,
          // or else stepped back by one. length is recomputed to match, and the fetch is retried.
          iTail = (PacketInterpreter)allChildren.get(h);
        } catch (Exception e) {
          e.printStackTrace();
          if (h > allChildren.size()-1) {
            h = allChildren.size()-1;
          } else {
            h -= 1;
          }
          length = h-base+1;
          continue;
        }
        if (iHead instanceof MPEGTransportPacket && iTail instanceof MPEGTransportPacket) {
          headNumber = ((MPEGTransportPacket)iHead).index;
          tailNumber = ((MPEGTransportPacket)iTail).index;
        } else {
          // Unless both ends carry transport packet indices, the label uses list positions
          // instead.
          headNumber = base;
          tailNumber = h;
        }
        desc = MessageFormat.format(Messages.getString("MorselizerPI.1"), //$NON-NLS-1$
            new Object[] { new Long(headNumber), new Long(tailNumber) });
        break;
      }
    }
    // Built with length as possibly shrunk by the tail search above.
    children = subdivide(this,allChildren,base,length);
  }
  
  // Groups the children into chunks of QUANTUM, QUANTUM^2, ... elements.
  public static List subdivide(TreeNode parent, List allChildren) {
    return subdivide(parent, allChildren, 0, allChildren.size());
  }
  public static List subdivide(TreeNode parent, List allChildren, int base, int length) {

    if (length==0) return new ArrayList();
    
    List myChildren = new ArrayList();
    if (length<=QUANTUM) {
      myChildren = allChildren.subList(base,base+length);
    } else {
      // uberQuantum becomes the smallest power of QUANTUM whose QUANTUM-fold covers length. For
      // 250 it stays 100, giving chunks of 100, 100 and 50. For 25000 it becomes 10000, giving
      // 10000, 10000 and 5000.
      int uberQuantum = QUANTUM;
      while (uberQuantum*QUANTUM < length) uberQuantum *= QUANTUM;
      for(int i=0; i<length; i+=uberQuantum) {
        try {
          myChildren.add(new MorselizerPI(
            parent,allChildren,i+base,Math.min(uberQuantum,length-i)));
        } catch (Exception e) {
          e.printStackTrace();
          // On failure the remaining length is cut to what the list still holds past base, which
          // can end the loop early.
          length = Math.min(allChildren.size()-base,length);
        }
      }
    }
    return myChildren;
  }
  
  public Component getReadout() {
    return scrolledText(desc);
  }
  
  public String treeLabel() {
    return desc;
  }

  // 100 packets per chunk
  public static final int QUANTUM = 100;

  public long getLength() {
    // irrelevant - this thing is all metadata
    return 0;
  }
  
  public TreeNode getChildAt(int childIndex) {
    // Children built from subList or Arrays.asList are copied once into an ArrayList, and later
    // calls reuse that copy.
    if (!(children instanceof ArrayList)) {
      children = new ArrayList(children);
    }
    return (TreeNode) children.get(childIndex);
  }
}
