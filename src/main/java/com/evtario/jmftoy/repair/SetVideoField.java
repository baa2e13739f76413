/*
 * Copies a transport stream to a derived output name while setting one named field on matching
 * video packets by reflection. main parses the "class.field=int" term, finds the video PID with
 * PictureHunter, and iterates the PES packets of that PID. exp2 runs a VideoPacketIterator over
 * each PES payload, all sharing one MPEGVideoStream.State, and passes every video packet to
 * Replacement.maybeReplace. exp1 instead scans a single GrepStreamByteSequence2 built over the PES
 * iterator. maybeReplace matches the packet class by name and tries the setter on the packet
 * first, then on its decoder.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FileCopyByteSequence;
import com.evtario.jmftoy.GrepStreamByteSequence2;
import com.evtario.jmftoy.PESIterator2;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.VideoPacketIterator;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Iterator;

/**
 * Copies a transport stream while rewriting one field of its video packets.
 * You need to supply a term of the form "class.field=int"; for every video
 * packet of that class the value is passed to the packet's (or its decoder's)
 * set&lt;field&gt; method.
 */
public class SetVideoField {
  /**
   * The throwing private constructor means no instance is ever made; only the static members are
   * used.
   */
  private SetVideoField() throws Exception {
    throw new Exception("application class only");
  }
  public static void main(String[] argv) throws IOException, ParseException {
    // argv[0] is the input file and argv[1] the replacement term.
    String ifname = argv[0];
    String ofname = Util.outputFilenameFor(ifname);
    Replacement repl = Replacement.parse(argv[1]);
    RandomAccessFile raf = new  RandomAccessFile(ifname, "r");
    FileByteSequence fbs = new FileByteSequence(raf, ifname);
    FileByteSequence copy = new FileCopyByteSequence(fbs, new File(ofname));
    TransportPacketList packetList = new TransportPacketList(null, copy);
    // Upper bound handed to PictureHunter.findVideoPID for its search.
    int patience = 1000000;
    int videoPID = PictureHunter.findVideoPID(packetList, patience);
    Iterator<PacketInterpreter.Numbered> pes = new PESIterator2(null, packetList, videoPID);
    exp2(repl, pes);
  }
  public static void exp1(Replacement repl, Iterator<PacketInterpreter.Numbered> pes) {
    GrepStreamByteSequence2 buf = new GrepStreamByteSequence2(224, pes);
    MPEGVideoStream.State state = new MPEGVideoStream.State();
    VideoPacketIterator iter = new VideoPacketIterator(buf, null, state, null);
    while (iter.hasNext()) {
      PacketInterpreter pkt = iter.next();
      repl.maybeReplace(pkt);
    }
  }
  public static void exp2(Replacement repl, Iterator<PacketInterpreter.Numbered> pes) {
    // The same State object is handed to every per-payload iterator in turn.
    MPEGVideoStream.State state = new MPEGVideoStream.State();
    while (pes.hasNext()) {
      PacketInterpreter.Numbered numbered = pes.next();
      if (numbered instanceof PESPacket) {
        PESPacket pp = (PESPacket)numbered;
        VideoPacketIterator iter = new VideoPacketIterator(pp.getPayloadBuffer(), null, state, null);
        while (iter.hasNext()) {
          PacketInterpreter vp = iter.next();
          repl.maybeReplace(vp);
        }
      }
    }
  }

  public static class Replacement {
    public Replacement(String className, String fieldName, int value) {
      this.className = className; this.fieldName = fieldName; this.value = value;
    }
    String className, fieldName;
    long value;
    public static Replacement parse(String spec) throws ParseException {
      // Example: "PictureHeader.TemporalReference=0" gives class "PictureHeader", field
      // "TemporalReference", value 0 and setter setTemporalReference; the split is at the first
      // dot, so "a.b.c=1" gives class "a" and field "b.c".
      int dot = spec.indexOf('.');
      if (dot < 0) throw new ParseException("proper format is 'class.field=int'", 0);
      int eq = spec.indexOf('=', dot);
      if (eq < 0) throw new ParseException("proper format is 'class.field=int'", 0);
      // A value that is not an int makes Integer.parseInt throw NumberFormatException rather than
      // ParseException.
      return new Replacement(spec.substring(0,dot),
          spec.substring(dot+1, eq),
          Integer.parseInt(spec.substring(eq+1)));
    }
    public void maybeReplace(PacketInterpreter pkt) {
      Class<? extends PacketInterpreter> cls = pkt.getClass();
      // Either the simple or the fully qualified class name matches.
      if (cls.getSimpleName().equals(className) || cls.getName().equals(className)) {
        String methodName = "set" + fieldName;
        // The packet's own setter wins; the decoder's is only tried when the packet has none that
        // works.
        if (trySet(pkt,cls,methodName)) {
          logSet(pkt, cls, methodName);
        } else {
          CommonDecoder dec = getDecoder(pkt);
          if (null != dec && trySet(dec,dec.getClass(),methodName)) {
            logSet(dec,dec.getClass(),methodName);
          } else {
            System.out.println("failed to find " + cls.getName() + "." + methodName + "(...)");
          }
        }
      }
    }
    /** log the setter call */
    private void logSet(Object pkt, Class<?> cls, String methodName) {
      System.out.println(cls.getName() + "." + methodName + "(" + value + ")");
    }
    /**
     * Only public fields are seen by getField; a "decoder" field is tried before "dec", and
     * anything that is not a CommonDecoder or fails to read gives null.
     */
    public static CommonDecoder getDecoder(PacketInterpreter pkt) {
      Object rval;
      try {
        Field f = pkt.getClass().getField("decoder");
        rval = f.get(pkt);
        if (rval instanceof CommonDecoder) return (CommonDecoder)rval;
      } catch (Exception e) { }
      try {
        Field f = pkt.getClass().getField("dec");
        rval = f.get(pkt);
        if (!(rval instanceof CommonDecoder)) return null;
        return (CommonDecoder)rval;
      } catch (Exception e) { }
      return null;
    }
    /**
     * Parameter types are tried in the order Long, long, Integer, int, Boolean, boolean, and the
     * first found and invoked without any exception returns true. Integer setters get the value
     * narrowed to int, and boolean ones get true for any nonzero value, e.g. 5 becomes true.
     */
    public boolean trySet(Object pkt, Class<?> cls, String methodName) {
      try {
        Method m = cls.getMethod(methodName, Long.class);
        m.invoke(pkt, value);
        return true;
      } catch (Exception e) {}
      try {
        Method m = cls.getMethod(methodName, Long.TYPE);
        m.invoke(pkt, value);
        return true;
      } catch (Exception e) {}
      try {
        Method m = cls.getMethod(methodName, Integer.class);
        m.invoke(pkt, (int)value);
        return true;
      } catch (Exception e) {}
      try {
        Method m = cls.getMethod(methodName, Integer.TYPE);
        m.invoke(pkt, (int)value);
        return true;
      } catch (Exception e) {}
      try {
        Method m = cls.getMethod(methodName, Boolean.class);
        m.invoke(pkt, 0 != value);
        return true;
      } catch (Exception e) {}
      try {
        Method m = cls.getMethod(methodName, Boolean.TYPE);
        m.invoke(pkt, 0 != value);
        return true;
      } catch (Exception e) {}
      return false;
    }
  }
}
