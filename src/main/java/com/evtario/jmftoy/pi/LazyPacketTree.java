/*
 * Scans a packet list on a background thread and groups the MPEG transport packets by PID under
 * this tree node. setPackets stops any running scan, resets the children to a placeholder, and
 * starts a PacketScanner. The scanner feeds every packet to an "all packets" subtree and each
 * transport packet to its PID's subtree, and keeps non-transport packets as garbage. Each time a
 * new PID appears, and again at the end, it rebuilds the children through redo while holding this
 * node's lock, then refreshes the PID table and the text readout.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.PIDTable;
import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A node that goes through the data a packet at a time, and organises into
 * PIDs.
 *
 */
public class LazyPacketTree extends ParentPacketInterpreter {
  final DefaultTreeModel model;
  /**
   * PIDs seen so far; redo sets it to the key set of the scanner's map, so it lists them in
   * ascending order.
   */
  Set<Integer> pids = null;
  Thread scanThread = null;
  protected PacketScanner scanner = null;
  protected JPanel pidTable = null;
  protected JTextArea readoutText;

  public LazyPacketTree(TreeNode parent, DefaultTreeModel model) {
    super(parent);
    this.model = model;
    
    // Shared readout text; updateGUI and threadFinished replace its contents with the current PID
    // report.
    readoutText = new JTextArea("scanning...", 5, 80);
    readoutText.setLineWrap(true);
    readoutText.setWrapStyleWord(true);
  }

  @SuppressWarnings("unchecked")
  public void setPackets(List<Numbered> packets) {
    Set<Integer> currentPids;
    
    synchronized (this) {
      // The old scanner's redraws check shouldStop, so once it is flagged it no longer replaces
      // the children built for the new packet list.
      stopThread();
      
      setChildren(new ArrayList<PacketInterpreter>());
      pidTable = null;
      // With no all-packets node, no PIDs and no garbage, redo leaves one "scanning..." label as
      // the only child and an empty pids set.
      redo(null, new TreeMap<Integer, LazyPIDTree<Numbered,MPEGTransportPacket>>(), null);
      currentPids = pids;
      
      // tell the tree that this node's structure changed
      if (null != model)
        model.nodeStructureChanged(this);

      scanner = new PacketScanner(packets);
      scanThread = new Thread(scanner, "lazy packet tree");
      scanThread.start();
    }
    
    // Runs outside the lock using the PID set captured inside it.
    updateGUI(currentPids);
  }
  
  /**
   * Instruct the packet-processing thread to exit as soon as it can.
   */
  public synchronized void stopThread() {
    if (null != this.scanner) 
      this.scanner.shouldStop = true;
  }
  
  /**
   * Children are ordered as the all-packets node, then per-PID trees in ascending PID order, then
   * garbage or a "scanning..." placeholder; PIDs 0, 17 and 256 with garbage give five children.
   */
  protected synchronized void redo(PacketInterpreter allPackets, TreeMap<Integer, LazyPIDTree<Numbered, MPEGTransportPacket>> perPid, List<Numbered> garbage) {
    List<PacketInterpreter> newChildren = new ArrayList<PacketInterpreter>();
    
    if (null != allPackets)
      newChildren.add(allPackets);
    
    for (LazyPIDTree<Numbered, MPEGTransportPacket> tree : perPid.values())
      newChildren.add(tree);
    
    if (null != garbage)
      newChildren.add(new LabelNode("garbage", this, garbage));
    else
      newChildren.add(new LabelNode("scanning...", this, new ArrayList<Numbered>()));
    
    reviseChildren(newChildren);
    
    this.pids = perPid.keySet();
    
    return;
  }
  
  protected void updateGUI(Set<Integer> pids) {
    if (null != pidTable) {
      // Only refreshes once pidTable has built the panel.
      PIDTable table = MPEGElementaryStream.findPIDTable(pidTable);
      table.refresh(pids);
    }
    
    readoutText.setText(packetReport());
  }
  
  private synchronized String packetReport() {
    StringBuffer report = new StringBuffer();
    report.append("PIDs = ");
    report.append(Util.join(pids, ", "));
    // While the scan runs the list ends with ", (scanning...)", e.g. "PIDs = 0, 17,
    // (scanning...)".
    if (doneScanning())
      report.append(".\n");
    else
      report.append(", (scanning...)");
    
    return report.toString();
  }
  
  private synchronized void threadFinished() {
    // Clearing the thread makes doneScanning true at once, so the label and report show the
    // finished state before run() returns.
    this.scanThread = null;

    if (null != model)
      SwingThread.nodeChanged(model, this);
    
    readoutText.setText(packetReport());
  }
  
  private void reviseChildren(List<PacketInterpreter> newChildren) {
    // The previous list is kept so issueNodeChanges can compare it with the new one.
    List<? extends PacketInterpreter> before = this.children;
    setChildren(newChildren);
    
    if (null == model)
      return;
    
    issueNodeChanges(this, model, before, newChildren);
   }
  
  @Override
  public long getLength() { return 0; }

  public synchronized Component getReadout() {
    return new JScrollPane(readoutText, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  }
  
  public synchronized Component pidTable(PIDTable.MenuBuilder menuBuilder, PIDTable.AdjustListener listener, List<PIDTable.ButtonCallback> buttonCallbacks) {
    // The panel is built once and the same instance is returned by later calls.
    if (null != pidTable)
      return pidTable;
    
    pidTable = new JPanel(new BorderLayout());
    // Before the first redo there are no PIDs, so an empty panel is returned and cached.
    if (null == this.pids)
      return pidTable;
    
    pidTable.add(new JScrollPane(new PIDTable(this.pids, menuBuilder, listener, buttonCallbacks)));
    return pidTable;
  }
  
  @Override
  public String treeLabel() {
    if (doneScanning())
      return "packets";
    else
      return "packets...";
  }

  private synchronized boolean doneScanning() {
    // True when no scan was started, it has finished, or its thread has died.
    return null == this.scanThread || !this.scanThread.isAlive();
  }
  
  public class PacketScanner implements Runnable {
    /**
     * Checked before each packet and before each redraw.
     */
    public boolean shouldStop;
    protected List<Numbered> packets;

    public PacketScanner(List<Numbered> packets) {
      shouldStop = false;
      this.packets = packets;
    }

    public void run() {
      List<Numbered> garbage = new ArrayList<PacketInterpreter.Numbered>();
      TreeMap<Integer, LazyPIDTree<Numbered, MPEGTransportPacket>> perPid = 
        new TreeMap<Integer, LazyPIDTree<Numbered, MPEGTransportPacket>>();
      
      // The all-packets subtree covers the whole list and receives every packet, garbage included.
      LazyPIDTree<Numbered, MPEGTransportPacket> morselAll = new LazyPIDTree<Numbered, MPEGTransportPacket>(
          LazyPacketTree.this, null, "all packets", this.packets, model);
      
      // initialise the stores in the main class
      maybeRedo(morselAll, perPid, null);
      
      for (Iterator<Numbered> iter = packets.iterator(); iter.hasNext() && !shouldStop;) {
        Numbered packet = iter.next();
        
        // A runtime exception on one packet is printed and the scan moves on to the next.
        try {
          morselAll.process(packet);

          if (!(packet instanceof MPEGTransportPacket)) {
            garbage.add(packet);
            continue;
          }

          MPEGTransportPacket pkt = (MPEGTransportPacket) packet;
          processPacket(pkt, perPid, morselAll);
        }
        catch (RuntimeException e) {
          // skip exception
          e.printStackTrace();
        }
      }
      
      // Per-PID trees are closed once the loop ends, whether it ran out of packets or was stopped.
      for (LazyPIDTree<Numbered, MPEGTransportPacket> node : perPid.values())
        node.close();

      List<Numbered> morselGarbage = MorselizerPI.subdivide(null, garbage);
      maybeRedo(morselAll, perPid, morselGarbage);
      threadFinished();
    }

    private void maybeRedo(PacketInterpreter morselAll, TreeMap<Integer, LazyPIDTree<Numbered, MPEGTransportPacket>> perPid, List<Numbered> morselGarbage) {
      if (!shouldStop) {
        Set<Integer> currentPids;
        synchronized (LazyPacketTree.this) {
          LazyPacketTree.this.redo(morselAll, perPid, morselGarbage);
          currentPids = LazyPacketTree.this.pids;
        }
        // The GUI update runs outside the lock with the PID set read inside it.
        LazyPacketTree.this.updateGUI(currentPids);
      }
    }

    private void processPacket(MPEGTransportPacket pkt, TreeMap<Integer, LazyPIDTree<Numbered, MPEGTransportPacket>> perPid, LazyPIDTree<Numbered, MPEGTransportPacket> morselAll) {
      int pid = pkt.getPID();
      LazyPIDTree<Numbered, MPEGTransportPacket> pidList = perPid.get(pid);
      if (null == pidList) {
        // The first packet of a new PID seeds its tree through the constructor instead of process.
        // The tree is redrawn only when a new PID appears, so PIDs 0, 17 and 256 give three
        // redraws besides the first and the last.
        perPid.put(pid, new LazyPIDTree2<Numbered>(LazyPacketTree.this, pid, this.packets, model, pkt));
        
        // redraw the tree as required.
        maybeRedo(morselAll, perPid, null);
      }
      else
        pidList.process(pkt);
    }
  }
}
