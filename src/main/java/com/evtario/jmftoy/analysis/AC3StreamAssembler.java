/*
 * Turns the payloads of one PES stream ID into AC3 packets on its own thread, started in the
 * constructor. The caller's thread feeds each matching payload into a shared ScanningByteSequence,
 * and run scans it for sync words. run reports skipped bytes and parsed packets to the registered
 * callbacks, then ends with their ac3Postprocess. postprocess closes the sequence and joins the
 * thread.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ac3.AC3SyncFrame;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class AC3StreamAssembler
extends Thread
implements ElementaryPacketScanner {
  private ArrayList<AC3PacketScanner> callbacks = new ArrayList<AC3PacketScanner>();
  public final int streamID;
  private ScanningByteSequence sbs = new ScanningByteSequence();
  
  public AC3StreamAssembler(int streamID) {
    super("scanner " + streamID);
    this.streamID = streamID;
    start();
  }

  public void addCallback(AC3PacketScanner ess) { callbacks.add(ess); }

  public void preprocess() {
    /* nothing */
  }
  
  /**
   * Payloads with another stream ID are ignored. An EOFException is swallowed, and the next packet
   * is handled as usual.
   */
  public void processElementaryPacket(PESPacket pkt) {
    if (streamID != pkt.decoder.getStreamID()) return;
    ByteSequence payloadBuffer = pkt.decoder.getPayloadBuffer();
    try {
      sbs.add(payloadBuffer.harden(0L, payloadBuffer.getLength()));
      sbs.waitTillBlocked();
    } catch (EOFException e) {
      /* loop back through.
       */
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void processElementaryGarbage(PacketInterpreter.Numbered pkt) {
    /* nothing */
  }
  
  /**
   * join waits for run to finish, including its firePostprocess, so callbacks are done when this
   * returns.
   */
  public void postprocess() {
    sbs.close();
    try {
      join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * scan is the absolute offset in sbs of the next unexamined byte. Example: at scan 0 with the
   * sync word 5 bytes in, bytes 0 to 4 are garbage and a frame starts at 5; if that frame is 768
   * bytes long, the next scan is 773.
   */
  public void run() {
    long scan = 0, packetNumber = 0;
    try {
      while (sbs.hasByteAt(scan)) {
        ShiftedSequence sub = new ShiftedSequence(sbs, scan);
        long skip = AC3SyncFrame.find0xb77(sub);
        if (skip > 0) fireSkipGarbage(new Subsequence(sub, 0L, skip));
        long offset = scan + skip;
        // At least 4 bytes from the sync word are needed to interpret a frame. Otherwise every
        // byte buffered so far is treated as consumed.
        if (sbs.hasByteAt(offset + 3)) {
          sub = new ShiftedSequence(sbs, offset);
          PacketInterpreter packet = AC3SyncFrame.interpretAC3(null, sub, packetNumber++);
          fireProcessStreamData(packet);
          scan = offset + packet.getLength();
        } else {
          scan = sbs.getLength();
        }
        sbs.advance(scan);
      }
    } finally {
      // In finally so callbacks get ac3Postprocess even when parsing throws.
      firePostprocess();
    }
  }
  /**
   * Each callback runs in its own try, so one that throws is printed and the rest still get the
   * call.
   */
  private void fireSkipGarbage(ByteSequence buffer) {
    for (Iterator<AC3PacketScanner> iter = callbacks.iterator();
         iter.hasNext();) {
      AC3PacketScanner scanner = iter.next();
      try {
        scanner.skipGarbage(buffer);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void fireProcessStreamData(PacketInterpreter pkt) {
    for (Iterator<AC3PacketScanner> iter = callbacks.iterator();
         iter.hasNext();) {
      AC3PacketScanner scanner = iter.next();
      try {
        scanner.processAC3Packet(pkt);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void firePostprocess() {
    for (Iterator<AC3PacketScanner> iter = callbacks.iterator();
         iter.hasNext();) {
      AC3PacketScanner scanner = iter.next();
      try {
        scanner.ac3Postprocess();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
