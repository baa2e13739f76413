/*
 * Splits an MPEG video elementary stream into units that each begin with a start code, and turns
 * each unit into a PacketInterpreter through MPEGVideoStream.interpretVideoCode. CachingIterator
 * calls manufactureForCache for each item, and a null return ends the iteration. The shared State
 * carries parse state from one unit to the next and is told when input runs out. for_ builds the
 * input chain: transport packets from a bag starting at an offset, PES data reassembled for one
 * PID by PESIterator2, then GrepStreamByteSequence keeping one stream id.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.PESIterator2;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.UndeclaredThrowableException;

import javax.swing.tree.DefaultTreeModel;

public class VideoPacketIterator extends CachingIterator<PacketInterpreter>
{
  public VideoPacketIterator(ByteSequence buffer, PacketInterpreter parent, MPEGVideoStream.State state, DefaultTreeModel m) {
    this.buffer=buffer;
    this.state=state;
    this.parent=parent;
    model=m;
  }
  public VideoPacketIterator(ByteSequence buffer, PacketInterpreter parent) {
    this(buffer,parent,new MPEGVideoStream.State(),null);
  }
  protected ByteSequence buffer;
  private PacketInterpreter parent;
  protected long cursor=0;
  public MPEGVideoStream.State state;
  /**
   * elapsedMStotal and callCounts add up the time spent in, and the number of calls to,
   * manufactureForCache.
   */
  long elapsedMStotal;
  long callCounts;
  protected DefaultTreeModel model;
  protected PacketInterpreter manufactureForCache() {
    long start=System.currentTimeMillis();
    long scan=Util.findNextStartCode(buffer,cursor);
    // The code byte follows the three-byte start code prefix; if it is missing, the state is told
    // that input has run out and the iteration ends.
    if (!buffer.hasByteAt(scan+3)) {
      state.fireRanOutOfPackets();
      return null;
    }
    int startCode;
    try {
      startCode=buffer.getUnsignedByte(scan+3);
    } catch (IOException x) { throw new UndeclaredThrowableException(x,"dude, I just checked hasByteAt("+scan+"+3)"); }
    
    PacketInterpreter rval=MPEGVideoStream.interpretVideoCode(parent,
        startCode,new ShiftedSequence(buffer,scan),
        state,model);
    // The next search starts after the length the interpreter claims for this unit, so a unit is
    // never read twice.
    cursor=scan+rval.getLength();
    elapsedMStotal+=System.currentTimeMillis()-start;
    callCounts++;
    return rval;
  }
  
  /**
   * Arguments are the file name, PID and stream id; the class name of each unit is printed,
   * starting from offset 0.
   */
  public static void main(String[] argv) throws IOException {
    String fname=argv[0];
    int pid=Integer.parseInt(argv[1]);
    int streamID=Integer.parseInt(argv[2]);
    VideoPacketIterator x=for_(fname,pid,streamID,0);
    while (x.hasNext()) {
      PacketInterpreter pi=x.next();
      System.out.println(pi.getClass().getName());
    }
  }
  public static VideoPacketIterator for_(String fname, int pid, int streamID, long offset) throws IOException {
    TransportPacketBag bag=new TransportPacketBag(new FileByteSequence(new RandomAccessFile(fname,"r"),fname));
    VideoPacketIterator x=for_(bag,pid,streamID,offset);
    return x;
  }
  public static VideoPacketIterator for_(TransportPacketBag bag, int pid, int streamID, long offset) {
    PESIterator2 p=new PESIterator2(null,bag.iteratorStartingAt(offset),pid);
    GrepStreamByteSequence y=new GrepStreamByteSequence(p,streamID);
    VideoPacketIterator x=new VideoPacketIterator(y,null);
    return x;
  }
}
