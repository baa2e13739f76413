/*
 * Decodes a program stream system header, whose size is 6 plus the 16-bit header_length at bit 32;
 * the constructor cuts the view to that size. The bound and flag fields lie in bytes 6 to 11, and
 * getPerStream turns the 3-byte records from byte 12 onward into PerStream values.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;

import java.util.ArrayList;
import java.util.List;

/** program stream system header. */
public class ProgramStreamSystemHeaderDecoder extends CommonDecoder{
  public ProgramStreamSystemHeaderDecoder(ByteSequence buffer)
    throws DecodeException
  {
    super(buffer);
    shrinkBuffer(6+getHeaderLength());
  }
  public static final int START_CODE = 0xBB;
  public int getHeaderLength() throws DecodeException{
    return integerD(32, 16);
  }
  public int getRateBound(){
    return integer(8*6+1, 22);
  }
  public int getAudioBound(){
    return integer(8*9, 6);
  }
  public boolean getFixedFlag(){ return bit(8*9+6); }
  public boolean getCSPSFlag(){ return bit(8*9+7); }
  public boolean getSystemAudioLockFlag(){ return bit(8*10); }
  public boolean getSystemVideoLockFlag(){ return bit(8*10+1); }
  public int getVideoBound(){ return integer(8*10+3, 5); }
  public boolean getPacketRateRestrictionFlag(){ return bit(8*11); }
  public List getPerStream(){
    ArrayList result = new ArrayList();
    // If the first bit of byte 12 is 0 the list is empty; otherwise records are taken 3 bytes
    // apart until one no longer fits inside the shrunk view.
    for(int i=0; bit(8*12); i++){
      // each entry needs 3 bytes, from 12+3*i to 14+3*i
      if (!buffer.hasByteAt(12+3*i+2)) break;
      result.add(new PerStream(new Subsequence(buffer, 12+3*i)));
    }
    return result;
  }
  public static class PerStream{
    public int streamID;
    public boolean PSTDBufferBoundScale;
    public int PSTDBufferSizeBound;
    /**
     * Byte 0 is the stream id; bits 8 and 9 are skipped, bit 10 is the scale flag and bits 11 to
     * 23 hold the size bound.
     */
    public PerStream(ByteSequence buf){
      CommonDecoder dec = new CommonDecoder(buf);
      streamID =
        dec.integer(0, 8);
      PSTDBufferBoundScale =
        dec.bit(10);
      PSTDBufferSizeBound =
        dec.integer(11, 13);
    }
  }
}
