/*
 * A panel for one program whose program map table (PMT) arrives on PID. handlePacket decodes each
 * packet on that PID as a PMT, shows the program number, the PCR pid and the elementary streams,
 * and registers a handler for each video PID. Packets on any other PID go to the handler
 * registered for them, if there is one. Only stream types 1 and 2 get a handler, VideoHandler,
 * which passes payloads through ElementaryStreamAssembler and VideoStreamAssembler and shows the
 * picture size.
 */
package com.evtario.jmftoy.sniff;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.analysis.ElementaryPacketScanner;
import com.evtario.jmftoy.analysis.ElementaryStreamAssembler;
import com.evtario.jmftoy.analysis.VideoPacketScanner;
import com.evtario.jmftoy.analysis.VideoStreamAssembler;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JTextArea;

public class OneProgram extends JPanel
{
  public final int PID;
  JTextArea ta;
  /**
   * Maps an Integer PID to its PacketHandler; the readout of each registered handler is shown in
   * this panel.
   */
  TreeMap pidHandlers=new TreeMap();
  public OneProgram(int PID) {
    super(new GridLayout(1,0));
    this.PID=PID;
    ta=new JTextArea(5,30);
    add(ta);
  }
  private String reportAndMemorize(ProgramMapTableDecoder pmt) {
    StringBuffer rval=new StringBuffer();
    rval.append("program "+pmt.getProgramNumber()+'\n');
    rval.append("PCR pid "+pmt.getPCRPID()+'\n');
    List<PacketInterpreter> pids=MPEGProgramMapTable.scanPIDDescriptors(null,pmt.getPIDInfoBuffer());
    Iterator iter=pids.iterator();
    while (iter.hasNext()) {
      ProgramElement elt=(ProgramElement)iter.next();
      int pid=elt.decoder.getElementaryPID();
      int stype=elt.decoder.getStreamType();
      rval.append(""+pid+" : "+ProgramElement.interpretStreamType(stype)+'\n');
      switch (stype) {
        case 1: // MPEG-1 video
        case 2: // MPEG-2 video
          jigger(pid,new VideoHandler());
          break;
        default:
          break;
      }
    }
    return rval.toString();
  }
  /**
   * An existing handler is kept when it is an instance of the new handler's class; otherwise the
   * old one is stopped and its readout is swapped for the new one. A repeated PMT that lists the
   * same video PID therefore keeps the first VideoHandler and drops the newly built one.
   */
  private void jigger(int pid,PacketHandler handler) {
    Integer PID=new Integer(pid);
    PacketHandler oldHandler=(PacketHandler)pidHandlers.get(PID);
    if (oldHandler==null) {
      pidHandlers.put(PID,handler);
      add(handler.getReadout());
    } else {
      if (!handler.getClass().isInstance(oldHandler)) {
        oldHandler.stop();
        remove(oldHandler.getReadout());
        pidHandlers.put(PID,handler);
        add(handler.getReadout());
      }
      //else do nothing, the handler stays
    }
  }
  public boolean handlePacket(MPEGTransportPacketDecoder pkt) throws IOException, DecodeException {
    if (pkt.getPID()==PID) {
      ByteSequence payloadBuffer=pkt.getPayloadBuffer();
      // The first payload byte is the pointer field, which counts the bytes before the section
      // starts; for example, a pointer of 0 puts the section at offset 1.
      int pointerField=payloadBuffer.getUnsignedByte(0);
      int newOffset=1+pointerField;
      ByteSequence subBuffer=new ShiftedSequence(payloadBuffer,newOffset);
      ProgramMapTableDecoder pmap=new ProgramMapTableDecoder(subBuffer);
      ta.setText(reportAndMemorize(pmap));
      // true tells the caller that this packet was the PMT.
      return true;
    }

    // Packets from handled PIDs still return false, so callers keep offering them elsewhere.
    PacketHandler tss=(PacketHandler)pidHandlers.get(new Integer(pkt.getPID()));
    if (tss!=null) {
      tss.processTransportPacket(pkt);
    }
    return false;
  }
  public interface PacketHandler
  {
    void processTransportPacket(MPEGTransportPacketDecoder pkt) throws DecodeException, IOException;
    Component getReadout();
    /** you stay alive until there's a new handler with the same PID but different class */
    void stop();
  }

  public static class VideoHandler implements PacketHandler, ElementaryPacketScanner, VideoPacketScanner
  {
    JTextArea ta;
    ElementaryStreamAssembler esa=new ElementaryStreamAssembler(0);
    VideoStreamAssembler vsa;
    public VideoHandler() {
      ta=new JTextArea(5,30);
      esa.addCallback(this);
    }
    public void processTransportPacket(MPEGTransportPacketDecoder pkt) throws DecodeException, IOException {
      if (pkt.hasPayload())
        esa.processTransportPayload(pkt.getPayloadBuffer());
    }
    /**
     * Flushes any partial data held by the elementary stream assembler.
     */
    public void stop() {
      System.out.println(this+" stop");
      esa.transportPostprocess();
    }
    public Component getReadout() { return ta; }
    
    //BEGIN ElementaryPacketScanner
    public void preprocess() { }
    public void postprocess() { }
    public void processElementaryPacket(PESPacket pkt) {
      // The video assembler is created from the first video stream id seen. Non-video PES packets
      // before that point are dropped, and every later packet goes to it whatever its stream id.
      if (vsa==null) {
        int streamID=pkt.getStreamID();
        if (!ElementaryPacketDecoder.isVideoStream(streamID)) return;
        vsa=new VideoStreamAssembler(streamID);
        vsa.addCallback(this);
      }
      vsa.processElementaryPacket(pkt);
    }
    public void processElementaryGarbage(PacketInterpreter.Numbered pkt) { }
    public void skipGarbage(ByteSequence buffer) {
    }
    //BEGIN VideoPacketScanner
    public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State st) {
      System.out.println(pkt.getClass().getName());
      // When the state cannot parse the unit, the readout is left unchanged.
      if (!st.parse(pkt)) return;
      StringBuffer report=new StringBuffer();
      report.append(""+st.getHorizontalSize()+"x"+st.getVerticalSize()+'\n');
      ta.setText(report.toString());
    }
    public void videoPostprocess() {
      throw new UnsupportedOperationException();
    }
  }
}
