/*
 * Parses closed caption user data: a VBI flag at bit 7 and a 5-bit cc_count at bit 8, followed by
 * cc_count entries that start every 26 bits from bit 13. Each entry holds a priority, a field
 * number, a line offset and two bit-reversed data bytes, and a 4-bit count follows the last entry.
 * The constructor checks that the buffer is long enough and records the field boundaries in
 * partitions. getDataString turns one pair into either two characters or a control code.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.video.ServiceBlockDecoder;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

/** decodes SCTE 20 closed caption user data: a list of cc_data_1/cc_data_2
 * pairs followed by a non-real-time video count.
 */
public class SCTE20Decoder extends CommonDecoder{

  public SCTE20Decoder(ByteSequence buffer) throws DecodeException {
    super(buffer);
    if (!buffer.hasByteAt(0)) throw new DecodeException("empty", buffer);
    if (getVbiDataFlag()) {
      if (!buffer.hasByteAt(1)) throw new DecodeException("too short for VBI", buffer);
    }
    int ccCount = getCCCount();
    // For example, a cc_count of 2 puts the trailing count at bit 13+52 = 65; its last bit, 68,
    // lies in byte 68/8 = 8, which must exist.
    bitsAfterCC = ccOffset(ccCount);
    if (!buffer.hasByteAt((bitsAfterCC+3)/8)) throw new DecodeException("too short", buffer);
    // bit offsets of the field boundaries: 2 header entries, 6 per pair, 2 trailing
    partitions = new long[2+6*ccCount+2];
    partitions[0] = 7;
    partitions[1] = 8;
    for(int i=0; i<ccCount; i++) {
      partitions[2+6*i] = 13+i*26;
      partitions[2+6*i+1] = 13+i*26+2;
      partitions[2+6*i+2] = 13+i*26+2+2;
      partitions[2+6*i+3] = 13+i*26+2+2+5;
      partitions[2+6*i+4] = 13+i*26+2+2+5+8;
      partitions[2+6*i+5] = 13+i*26+2+2+5+8+8;
    }
    partitions[2+6*ccCount] = bitsAfterCC;
    partitions[2+6*ccCount+1] = bitsAfterCC+4;
  }
  public boolean getVbiDataFlag(){ return bit(7); }
  /** used to determine the location of any subsequent data. */
  public int getCCCount(){ return integer(8, 5); }
  private static int ccOffset(int i) { return 13+i*26; }
  public int getCCPriority(int i){ return integer(ccOffset(i), 2); }
  public int getFieldNumber(int i){ return integer(ccOffset(i)+2, 2); }
  public int getLineOffset(int i){ return integer(ccOffset(i)+4, 5); }
  /**
   * The byte is bit-reversed before use, so its first transmitted bit becomes the low-order bit.
   */
  public int getCCData1(int i){ return (int) Util.reverseBits(integer(ccOffset(i)+9, 8), 8); }
  public int getCCData2(int i){ return (int) Util.reverseBits(integer(ccOffset(i)+17, 8), 8); }
  public Object getDataString(int i){
      // The high bit of each byte is cleared before classification, leaving 7-bit values.
      int d1 = 0x7f & getCCData1(i);
      int d2 = 0x7f & getCCData2(i);
      if (isControlCode(d1)){
          if (0x14 == (d1 & ~8)) { // 0x14 or 0x1c
              // The second byte indexes PREFIX_x14 relative to a space; for example d2 = 0x2c
              // gives index 12, "EDM". A value outside 0x20 to 0x2f falls through to the hex form,
              // such as "0x1410".
              int idx = d2 - ' ';
              if (idx >= 0 && idx < PREFIX_x14.length) {
                  return new ServiceBlockDecoder.ControlCode(PREFIX_x14[idx]);
              }
          }
          return new ServiceBlockDecoder.ControlCode("0x"+Util.hex(d1, 2)+Util.hex(d2, 2));
      } else {
          // Non-control pairs become a two-character string built from both masked bytes.
          return ""+(char)d1+(char)d2;
      }
  }
  public int getNonRealTimeVideoCount(){ return integer(bitsAfterCC,4); }
  /** The number of these pairs is equal to the value of `cc_count`.
   */
  public List<Pair> getPairs() {
      ArrayList<Pair> pairs = new ArrayList<Pair>();
      int n = getCCCount();
      for(int i=0; i<n; i++) {
          pairs.add(new Pair(this, ccOffset(i)));
      }
      return pairs;
  }
  final int bitsAfterCC;
  public static class Pair{
    final public int priority;
    final public int field_number;
    final public int line_offset;
    final public int data1;
    final public int data2;
    public Pair(CommonDecoder dec, int bitOffset){
        priority = dec.integer(bitOffset, 2);
        field_number = dec.integer(bitOffset+2, 2);
        line_offset = dec.integer(bitOffset+4, 5);
        data1 = (int) Util.reverseBits(dec.integer(bitOffset+9, 8), 8);
        data2 = (int) Util.reverseBits(dec.integer(bitOffset+17, 8), 8);
    }
  }
  public static boolean is(ByteSequence userDataBuffer){
      // Needs at least 6 bytes; it matches when byte 4 equals TYPE_CODE and bits 1 to 6 of byte 5
      // are 0, so the low and high bits of byte 5 are ignored.
      if (!userDataBuffer.hasByteAt(4+1)) return false;
      try {
          return (0x03 == userDataBuffer.getByte(4))
          && (0x00 == ( 0x7e&userDataBuffer.getUnsignedByte(5)))
          ;
      }catch(IOException e){
          throw new UndeclaredThrowableException(e,"I totally checked the length");
      }
  }
  public static final String[] PREFIX_x14 =
      new String[]{"RCL","BS","AOF","AON","DEF","RU2","RU3","RU4"
                   ,"FON","RDC","TR","RTD","EDM","CR","ENM","EOC"};
  public static boolean isControlCode(int data1){
      // After masking with 0x7f, this holds exactly for values below 0x20.
      return 0 == (0x60 & data1);
  }
  public static final int TYPE_CODE = 0x3;
  public long[] partitions;
 }
