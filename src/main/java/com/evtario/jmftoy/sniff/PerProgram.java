/*
 * A panel holding one OneProgram per program number, stacked vertically. handle offers each
 * transport packet to the programs in program-number order until one consumes it, and only PMT
 * packets are reported as consumed. Updater applies a program association table: get it from
 * getUpdater, call add for each entry, then call complete to remove programs that were not listed.
 */
package com.evtario.jmftoy.sniff;

import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.PASectionDecoder;

import java.awt.GridLayout;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JPanel;

public class PerProgram extends JPanel
{
  //keyed by Integer program number, and each value is an OneProgram
  Map perProgram=new TreeMap();
  public PerProgram() {
    super(new GridLayout(0,1));
  }
  /** @return true if consumed */
  public boolean handle(MPEGTransportPacketDecoder pkt) throws IOException, DecodeException {
    Iterator iter=perProgram.values().iterator();
    while (iter.hasNext()) {
      OneProgram prog=(OneProgram)iter.next();
      try {
        // An exception from one program is printed and the packet is offered to the next program.
        if (prog.handlePacket(pkt)) return true;
      } catch (Exception x) { x.printStackTrace(); }
    }
    return false;
  }
  private OneProgram getProgramPanel(int programNumber) {
    return (OneProgram)perProgram.get(new Integer(programNumber));
  }
  public synchronized void forgetPrograms() {
    Iterator iter=perProgram.values().iterator();
    while (iter.hasNext()) {
      OneProgram x=(OneProgram)iter.next();
      remove(x);
    }
    perProgram.clear();
  }
  public Updater getUpdater() {
    return new Updater();
  }
  public class Updater
  {
    TreeSet obsoletePrograms;
    public Updater() {
      // Starts from a snapshot of every current program number; each add removes its number, so
      // whatever is left is obsolete.
      obsoletePrograms=new TreeSet(perProgram.keySet());
    }
    
    public void add(PASectionDecoder.PATPID pp) {
      synchronized (PerProgram.this) {
        OneProgram programPanel=getProgramPanel(pp.getProgramNumber());
        Integer PNUM=new Integer(pp.getProgramNumber());
        obsoletePrograms.remove(PNUM);
        if (programPanel==null) {
          OneProgram x=new OneProgram(pp.getPID());
          perProgram.put(PNUM,x);
          PerProgram.this.add(x);
        } else if (programPanel.PID!=pp.getPID()) {
          PerProgram.this.remove(programPanel);
          perProgram.remove(PNUM);
          OneProgram x=new OneProgram(pp.getPID());
          perProgram.put(PNUM,x);
          PerProgram.this.add(x);
        }
      }
    }
    /** finish updating the program panels, dropping the ones that were not added through this updater. */
    public void complete() {
      synchronized (PerProgram.this) {
        Iterator iter=obsoletePrograms.iterator();
        while (iter.hasNext()) {
          Integer PNUM=(Integer)iter.next();
          // Removes both the panel and the map entry for each program that no add call mentioned.
          PerProgram.this.remove((OneProgram)perProgram.get(PNUM));
          perProgram.remove(PNUM);
        }
      }
    }
  }
}
