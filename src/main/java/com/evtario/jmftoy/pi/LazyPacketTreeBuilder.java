package com.evtario.jmftoy.pi;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;

/**
 * Thread that adds each raw packet to the parent's children at minimum priority and closes the
 * last child when it ends.
 */
public class LazyPacketTreeBuilder<T extends PacketInterpreter.Numbered> extends Thread implements PacketTreeBuilder<T> {
  private PacketInterpreter parent;
  Iterable<T> rawPackets;

  List children;

  protected DefaultTreeModel model;

  protected boolean deactivated = false;

  @SuppressWarnings("unchecked")
  public LazyPacketTreeBuilder(PacketInterpreter parent, 
      Iterable<T> rawPackets, List children, DefaultTreeModel model, String threadName) {
    super(threadName);
    
    // fails early if the list cannot be modified
    children.add(0, null);
    children.remove(0);

    this.children = children;
    this.model = model;
    this.parent = parent;
    this.rawPackets = rawPackets;

    // sanity check: the list should be the parent's own children
    if (parent instanceof ParentPacketInterpreter) {
      ParentPacketInterpreter parentNode = (ParentPacketInterpreter) parent;
      // Identity test: the list must be the very object the parent holds.
      if (parentNode.children != children)
        new Exception("wtf?").printStackTrace();
    }
    else
      new Exception("wtf?").printStackTrace();
    
    setPriority(MIN_PRIORITY);
  }

  public void run() {
    long count = 0;

    try {
      // memory reserve that becomes collectable when running out of memory
      @SuppressWarnings("unused")
      byte[] kludge = new byte[4 * 1024 * 1024];
      
      // deactivate() is checked before each packet; the packet in progress still finishes.
      for (T pkt : rawPackets) {
        if (deactivated)
          break;
        
        handleOnePacket(pkt);
        count++;
      }
    }
    catch (OutOfMemoryError e) {
      // Running out of memory ends the loop; packets already added stay in the tree.
      outOfMemoryCallback();
      
      // we can already assume most of the memory's being eaten up by the
      // parsing process, so throw the references out to let the GC start work
      // quickly.
      System.gc();
    
      e.printStackTrace();
      System.err.println("trying to carry on");
    }
    catch (RuntimeException e) {
      // A runtime failure ends the scan and appends an ExceptionNode recording how many packets
      // were handled.
      e.printStackTrace();
      
      // create packet exception leaf.
      LazyPIDTree.addChildPacket(parent, children, model, 
          new ExceptionNode(parent, count, e, null));
    }
    finally {
      // The last child is closed on every exit, whether normal, deactivated or failed.
      wrapUpPacketProcessing();
    }
  }

  public void wrapUpPacketProcessing() {
    closeBlocks();
  }

  public void closeBlocks() {
    LazyPIDTree.closeLastChild(children);
  }

  public PacketInterpreter getWrapperNode() { return parent; }
  
  public void handleOnePacket(PacketInterpreter.Numbered pkt) {
    // update layout for generic packet
    LazyPIDTree.addChildPacket(parent, children, model, pkt);
    
    try {
      // A failing callback is printed and ignored; the packet has already been added.
      perPacketCallback(pkt);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  protected void perPacketCallback(PacketInterpreter.Numbered pkt) { }
  /**
   * Called when the scan runs out of memory.
   */
  protected void outOfMemoryCallback() {  }

  public void deactivate() {
    deactivated = true;
  }
}
