/*
 * Wraps a byte sequence, taken either as given or from a file opened with RandomAccessFile, and
 * finds 188-byte MPEG transport packets in it, each starting with the sync byte 71 (0x47). Forward
 * iteration calls findPacketAt from a cursor and moves the cursor just past each packet found.
 * Backward iteration calls findPacketAtOrBefore and steps back 188 bytes from each packet found.
 * The inner iterators share the bag's buffer field. Packets found going forward are wrapped in
 * PacketNumberSequence so they can report a packet number; packets found going backward use a
 * plain Subsequence.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

public class TransportPacketBag implements Iterable<MPEGTransportPacketDecoder>
{
  ByteSequence buffer;
  
  public TransportPacketBag(ByteSequence bs) { buffer = bs; }
  public TransportPacketBag(String fname, String mode) throws IOException { 
    buffer=new FileByteSequence( new RandomAccessFile(fname,mode),fname);
  }
  public TransportPacketBag(File f, String mode) throws IOException { 
    buffer=new FileByteSequence( new RandomAccessFile(f,mode),f.getPath());
  }
  public Iterator<MPEGTransportPacketDecoder> iterator() {
    return new BagIterator();
  }
  public Iterable<MPEGTransportPacketDecoder> backwards() {
    return new BackwardsIterable(clicheLastPacketOffsetCandidate());
  }
  public Iterable<MPEGTransportPacketDecoder> backwardsStartingAt(long offset) {
    return new BackwardsIterable(offset);
  }
  
  public Iterator<MPEGTransportPacketDecoder> iteratorStartingAt(long offset) {
    return new BagIterator(offset);
  }
  /**
   * scans forward from pos for the first sync byte (0x47) that decodes as a 188-byte transport packet.
   */
  public MPEGTransportPacketDecoder findPacketAt(long pos) throws IOException {
    // The loop runs only while both pos and pos+187 exist, so it only returns whole packets. A
    // DecodeException from the decoder constructor is swallowed and the scan moves on one byte.
    // For example, from pos 10 with the first 71 at byte 12, the decoder covers bytes 12 to 199.
    int L=188;
    for (; buffer.hasByteAt(pos)&&buffer.hasByteAt(pos+L-1); pos++) {
      try {
        if (buffer.getByte(pos)!=71) continue;
        return new MPEGTransportPacketDecoder(new PacketNumberSequence(buffer,pos,L,pos));
      } catch (DecodeException x) {
      }
    }
    // The message ends with the position where scanning stopped.
    throw new EOFException("TransportPacketBag.0"+pos);
  }
  /**
   * A candidate needs a 71 at pos, all 188 bytes present, and a 71 at pos+188 unless the buffer
   * ends there. The second sync byte rejects a stray 71 inside a payload. The scan moves down one
   * byte at a time to offset 0.
   */
  public MPEGTransportPacketDecoder findPacketAtOrBefore(long pos) throws IOException {
    int L=188;
    for (; pos>=0; pos--) {
      try {
        boolean nextMagicFound;
        // When pos+188 is past the end, the candidate is taken as the last packet, so no following
        // sync byte is required.
        if (!buffer.hasByteAt(pos+L)) nextMagicFound=true;
        else nextMagicFound=buffer.getByte(pos+L)==71;
        if (buffer.getByte(pos)!=71||
            !buffer.hasByteAt(pos+L-1)||!nextMagicFound) {
          continue;
        }
        return new MPEGTransportPacketDecoder(new Subsequence(buffer,pos,L));
      } catch (DecodeException x) {
      }
    }
    // When this line is reached, pos has dropped to -1.
    throw new EOFException("couldn't find a transport packet before "+pos);
  }
  /**
   * Reports true when the first 8 bits at offset 0 and at offset 188 both equal 71, that is, when
   * two sync bytes sit one packet apart.
   */
  public static boolean probablyMPEGTransportStream(RandomAccessFile f, String label) throws IOException {
    ByteSequence buf=new FileByteSequence(f,label);
    CommonDecoder firstPacket=new CommonDecoder(buf);
    CommonDecoder secondPacket=new CommonDecoder(new ShiftedSequence(buf,188L));
    return 71==firstPacket.integer(0,8)
      &&71==secondPacket.integer(0,8);
  }
  /**
   * Takes a file name and a start offset, and prints the true offset of the first packet found at
   * or after that offset.
   */
  public static void main(String[] argv) throws IOException {
    RandomAccessFile f=new RandomAccessFile(argv[0],"r");
    long offset=Long.parseLong(argv[1]);
    TransportPacketBag bag=new TransportPacketBag(new FileByteSequence(f,argv[0]));
    MPEGTransportPacketDecoder packetAt=bag.findPacketAt(offset);
    System.out.println(packetAt.buffer.getTrueOffset(0));
  }
  public long getStreamLength() {
    return buffer.getLength();
  }

  /** a packet-sized subsequence that reports its packet number through PACKET_NUMBER_PROPERTY */
  public class PacketNumberSequence extends Subsequence
  {
    public final long offset;
    public final Long index;
    
    /**
     * index counts whole 188-byte slots from offset 0; for example, offset 376 gives packet number
     * 2.
     */
    public PacketNumberSequence(ByteSequence under,long base, long length,long offset) {
      super(under,base,length);
      this.offset=offset;
      index=offset/188L;
    }
    public PacketNumberSequence(ByteSequence under, long offset) {
      super(under,0);
      this.offset=offset;
      index=offset/188L;
    }
    /**
     * Answers the packet-number key with index and passes every other key to Subsequence.
     */
    public Object getLocalProperty(long localOffset,Object key) {
      if (MPEGTransportPacket.PACKET_NUMBER_PROPERTY.equals(key)) return index;
      return super.getLocalProperty(localOffset,key);
    }
    
    /**
     * The hardened copy is rewrapped with the same offset so that it still reports the same packet
     * number.
     */
    public ByteSequence harden(long pos, long length) throws IOException {
      return new PacketNumberSequence(super.harden(pos,length),offset);
    }
  }
    
  public class BagIterator extends CachingIterator<MPEGTransportPacketDecoder>
  {
    /**
     * cursor is the buffer offset where the next search starts.
     */
    long cursor = 0;
    public BagIterator() {}
    public BagIterator(long offset) { cursor = offset; }
    protected MPEGTransportPacketDecoder manufactureForCache() {
      try {
        // The true offset of the cursor is read before the search so that the advance can be
        // measured in the same true-offset terms as the packet's last byte.
        long trueOffset = buffer.getTrueOffset(cursor);
        MPEGTransportPacketDecoder rval=findPacketAt(cursor);
        ByteSequence buf=rval.buffer;
        // For example, with cursor 0 at true offset 0 and a packet found at 5, its last byte is at
        // 192, so cursor becomes 0+1+192-0 = 193.
        cursor=cursor+1
          +buf.getTrueOffset(buf.getLength()-1)//advance past the last byte of the packet just found
          -trueOffset;
        return rval;
      } catch (EOFException x) {
      } catch (IOException x) { x.printStackTrace(); }
      return null;
    }
  }

  public class BackwardsIterable implements Iterable<MPEGTransportPacketDecoder>
  {
    private long firstPacketOffsetCandidate;
    public BackwardsIterable(long c0) { firstPacketOffsetCandidate=c0; }
    public Iterator<MPEGTransportPacketDecoder> iterator() {
      return new BackwardsIterator(firstPacketOffsetCandidate);
    }
  }
  /**
   * Assumes the last packet ends exactly at the end of the stream; for example, a length of 1880
   * gives a first candidate of 1692.
   */
  public long clicheLastPacketOffsetCandidate() {
    return getStreamLength()-188L;
  }
  public class BackwardsIterator extends CachingIterator<MPEGTransportPacketDecoder>
  {
    /**
     * Start offset of the next candidate; a negative value means the iteration is over.
     */
    long scan;
    public BackwardsIterator() {
      this(clicheLastPacketOffsetCandidate());
    }
    public BackwardsIterator(long firstPacketOffsetCandidate) {
      scan=firstPacketOffsetCandidate;
    }
    protected MPEGTransportPacketDecoder manufactureForCache() {
      if (scan<0) return null;
      try {
        MPEGTransportPacketDecoder pkt=findPacketAtOrBefore(scan);
        // The next candidate begins exactly one packet before the start of the packet just found.
        scan=pkt.buffer.getTrueOffset(0)
          -188L;
        return pkt;
      } catch (EOFException x) {
      } catch (IOException x) { x.printStackTrace(); }
      // After any failure scan stays -1, so later calls return null at once.
      scan=-1;
      return null;
    }
  }
}
