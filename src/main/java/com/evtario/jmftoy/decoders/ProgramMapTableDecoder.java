/*
 * Decodes and edits a program map section held in a byte sequence; the constructor rejects any
 * buffer whose first byte is not table id 2. The fixed header fills bytes 0 to 11, the
 * program-level descriptors follow for program_info_length bytes, and the elementary stream
 * entries run from there up to the 4 trailing CRC bytes. getPidInfo walks those entries as
 * ProgramElementDescriptor views, which the repair and check methods then visit. Each setter
 * writes into rawBuffer, pads the tail with 0xff, updates section_length, recomputes the CRC and
 * then shrinks the view to the new length.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.descriptors.AC3AudioDescriptor;
import com.evtario.jmftoy.pi.descriptors.ISO639LanguageDescriptor;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;
import com.evtario.jmftoy.pi.descriptors.RegistrationDescriptor;
import com.evtario.jmftoy.pi.descriptors.UnknownProgramDescriptor;
import com.evtario.jmftoy.pi.descriptors.etv.ETVBIFPlatformDescriptor;
import com.evtario.jmftoy.pi.descriptors.etv.ETVIntegratedSignalingDescriptor;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ProgramMapTableDecoder extends PATCommonDecoder{
  public static final byte TABLE_ID = 0x2;

  public ProgramMapTableDecoder(ByteSequence buffer)
    throws DecodeException, IOException
  {
    super(buffer);
    {byte table_id = buffer.getByte(0);
     if (table_id != TABLE_ID) {
       throw new DecodeException("P.A. Section must have table_id ="+TABLE_ID
                                 +" (!=0x"+Util.hex(0xff&table_id, 2)+")", buffer);}}
  }

      /** program_number */
      public int getProgramNumber() { return integer(24, 16); }
      /** PCR_PID */
      public int getPCRPID() { return integer(67, 13); }

      /** program_info_length */
      public int getProgramInfoLength() { return integer(84, 12); }
      /** program_info_length */
      public void setProgramInfoLength(int newVal) { setInteger(84, 12, newVal); }
      /** the program-level descriptors */
      public ByteSequence getDescriptorsBuffer() {
        // The header fields end at bit 96 (program_info_length occupies bits 84 to 95), so the
        // program descriptors start at byte 12.
        return new Subsequence(buffer, 12, getProgramInfoLength());
      }

      /** the PIDs of the component elementary streams of this program,
       * following the program-level descriptors and ending before the CRC.
      */
      public ByteSequence getPIDInfoBuffer() {
        int base = 12+getProgramInfoLength();
        // For example, with program_info_length 6 and a proper length of 40, the entries start at
        // byte 18 and span 40-18-4 = 18 bytes, which leaves out the 4-byte CRC.
        long pidInfoLength = getProperLength()-base-4;
        return new Subsequence(buffer, base, pidInfoLength);
      }
      /**
       * Returns a mixed list: decoded entries first, then, if an entry fails to decode, the
       * DecodeException itself as the last element, after which the walk stops; callers must
       * filter with instanceof.
       */
      public List<Object> getPidInfo(){
        ByteSequence x = getPIDInfoBuffer();
        List<Object> result = new ArrayList<Object>();
        long cursor = 0;
        try {
          while(x.hasByteAt(cursor)){
            ProgramElementDescriptor elt =
              new ProgramElementDescriptor(new ShiftedSequence(x, cursor));
            result.add(elt);
            // The entry's constructor shrinks it to 5 plus its ES_info_length, so this moves the
            // cursor to the start of the next entry.
            cursor += elt.getLength();
          }
        }catch(DecodeException e){
          result.add(e);
        }
        return result;
      }

      /** @see #getPIDInfoBuffer */
      public void setPIDInfoBuffer(ByteSequence newPIDs)
        throws IOException, DecodeException
      {
        // This is the section size after the change; every byte of rawBuffer beyond it is set to
        // 0xff, so a shorter table leaves filler in place of the old tail.
        int newLength = 12+getProgramInfoLength()+(int)newPIDs.getLength()+4;
        newPIDs = new ByteArraySequence(newPIDs);

        for(int i=newLength; i<rawBuffer.getLength(); i++) {
          rawBuffer.setByte(i, (byte)0xff);
        }

        int base = 12+getProgramInfoLength();
        for(int i=0; i<newPIDs.getLength(); i++){
          rawBuffer.setByte(base + i, newPIDs.getByte(i));
        }
        // section_length counts the bytes that follow the first 3 bytes of the section; for
        // example a base of 18 with 10 entry bytes and the CRC gives 32 bytes in total and a
        // section_length of 29.
        setSectionLength(-3+ base
                         +(int)newPIDs.getLength()
                         +4);
        // The CRC is recomputed only after every byte and the length field have been written, so
        // it matches the final content; the view is then rebound to rawBuffer and cut to the new
        // length.
        recalcCRC();
        buffer = rawBuffer;
        shrinkBuffer(getProperLength());
      }

      /**
       * Replaces both the program descriptors and the entries. For example, 6 descriptor bytes and
       * 10 entry bytes give 12+6+10+4 = 32 bytes, with the entries at byte 18 and a section_length
       * of 29.
       */
      public void setBuffers(ByteSequence programInfo, ByteSequence newPIDs)
        throws IOException, DecodeException
      {
        int newLength = 12
          + (int)programInfo.getLength()
          + (int)newPIDs.getLength()+4;
        programInfo = new ByteArraySequence(programInfo);
        newPIDs = new ByteArraySequence(newPIDs);

        for(int i=newLength; i<rawBuffer.getLength(); i++) {
          rawBuffer.setByte(i, (byte)0xff);
        }

        int base = 12;
        AbstractByteSequence.overwrite(new ShiftedSequence(rawBuffer, base), programInfo);
        // program_info_length is updated to match the descriptors that were just written, before
        // base moves past them to the entry area.
        setProgramInfoLength((int)programInfo.getLength());

        base += programInfo.getLength();
        AbstractByteSequence.overwrite(new ShiftedSequence(rawBuffer, base), newPIDs);

        setSectionLength(-3+ base
                         +(int)newPIDs.getLength()
                         +4);
        recalcCRC();
        buffer = rawBuffer;
        shrinkBuffer(getProperLength());
      }

    /**
     * Builds a complete section from its parts: program_info may be null and then counts as empty,
     * while ES is iterated directly. The array holds the 12-byte header, the pieces and 4 CRC
     * bytes; all reserved fields are set to ones and current_next_indicator to 1.
     */
    public static ByteSequence fabricate(int program_number,
                                         int version_number,
                                         int section_number,
                                         int last_section_number,
                                         int pcr_pid,
                                         ByteSequence[] program_info, ByteSequence[] ES)
    throws IOException
    {
        int program_info_length = 0;
        if (null != program_info) for (ByteSequence buf : program_info) {
            program_info_length += buf.getLength();
        }
        int es_length = 0;
        for (ByteSequence buf : ES) {
            es_length += buf.getLength();
        }
        byte[] bytes = new byte[12+program_info_length+es_length+4];
        boolean current_next_indicator = true;
        ByteSequence result = new ByteArraySequence(bytes);
        CommonDecoder dec = new CommonDecoder(result);
        dec.setInteger(0, 8, TABLE_ID);
        dec.setBit(8, true);  // section syntax indicator
        dec.setBit(9, false);
        dec.setInteger(10, 2, 0x3);
        // section_length is the array length minus the 3 leading bytes it does not count.
        dec.setInteger(12, 12, bytes.length-3);
        dec.setInteger(24, 16, program_number);
        dec.setInteger(40, 2, 0x3); // reserved
        dec.setInteger(42, 5, version_number);
        dec.setBit(47, current_next_indicator);
        dec.setInteger(48, 8, section_number);
        dec.setInteger(56, 8, last_section_number);
        dec.setInteger(64, 3, 0x7); // reserved
        dec.setInteger(67, 13, pcr_pid);
        dec.setInteger(80, 4, 0xf); // reserved
        dec.setInteger(84, 12, program_info_length);
        // The descriptor pieces are copied back to back from byte 12, and the ES pieces follow
        // straight after them in the same way, so the array order matches the order of the
        // arguments.
        int cursor = 12;
        if (null != program_info) for (ByteSequence buf : program_info) {
            int l = (int) buf.getLength();
            AbstractByteSequence.overwrite(new Subsequence(result, cursor, l), buf);
            cursor += l;
        }
        for (ByteSequence buf : ES) {
            int l = (int) buf.getLength();
            AbstractByteSequence.overwrite(new Subsequence(result, cursor, l), buf);
            cursor += l;
        }
        // The checksum is computed last, once every other byte is in place.
        recalcCRC(result);
        return result;
    }


    /**
     * Sets section_syntax_indicator to 1, bit 9 to 0 and every reserved bit to 1, which are the
     * same values fabricate writes. It then fixes each entry that decoded; the list's trailing
     * exception, if any, is skipped. The CRC is recomputed last because all of these writes change
     * the bytes it covers.
     */
    public void repairReservedBits()
      throws IOException
    {
      setBitD(8, true);
      setBitD(9, false);
      setIntegerD(10, 2, 3);

      setIntegerD(40, 2,  3);
      setIntegerD(64, 3,  7);
      setIntegerD(80, 4, 15);

      List<Object> pidInfo = getPidInfo();
      for(Object o: pidInfo){
        if (o instanceof ProgramElementDescriptor){
          ProgramElementDescriptor elt = (ProgramElementDescriptor) o;
          elt.repairReservedBits();
        }
      }
      recalcCRC(buffer);
    }

  /**
   * Reports each deviation from the values set by repairReservedBits as an ErrorDiagnostic tagged
   * with the packet number. Any exception, including a failed packet lookup that leaves the number
   * null, stops the remaining checks and is reported as a single diagnostic instead.
   */
  public void checkBadReservedBits(DiagnosticSink diagSink){
      Long packetNumber = null;
      try {
        packetNumber = MPEGTransportPacket.lookupPacketNumber(buffer);

      if (!bitD(8)) {
        diagSink.diagnostic(
                            new DiagnosticSink.ErrorDiagnostic("section_syntax_indicator in PMT was not 1",
                                                packetNumber));
      }
      if (bitD(9)) {
        diagSink.diagnostic(
                            new DiagnosticSink.ErrorDiagnostic("bit 9 in PMT was not 0",
                                                packetNumber));
      }
      // These are the reserved fields at bits 10 to 11, 40 to 41, 64 to 66 and 80 to 83, each of
      // which must be 1.
      int[] reserved = new int[]{
        10,11,
        40,41,
        64,65,66,
        80,81,82,83
        };
      for(int off : reserved){
        if (!bitD(off)) {
          diagSink.diagnostic(
                              new DiagnosticSink.ErrorDiagnostic(MessageFormat.format("reserved bit {0} in PMT was not 1", off),
                                                  packetNumber));
        }
      }
      List<Object> pidInfo = getPidInfo();
      for(Object o: pidInfo){
        if (o instanceof ProgramElementDescriptor){
          ProgramElementDescriptor elt = (ProgramElementDescriptor) o;
          elt.checkBadReservedBits(diagSink);
        }
      }
      }catch(Exception e){
        diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic((Throwable)e, packetNumber));
        e.printStackTrace();
      }
  }

    /** one elementary stream entry of the PMT: stream_type, elementary_PID
     * and the ES descriptors.
     **/
    public static class ProgramElementDescriptor extends CommonDecoder{
      public static final int STREAM_TYPE_SCTE35 = 0x86;
      /** value for stream_type when the elementFPID is video */
      public static final int STREAM_TYPE_13818_VIDEO = 2;
      /** value for stream_type when the elementFPID is audio */
      public static final int STREAM_TYPE_13818_AUDIO = 4;

      /**
       * The fixed part of an entry is 40 bits: stream_type (8 bits), reserved (3), the PID (13),
       * reserved (4) and ES_info_length (12). The view therefore ends 5 bytes past the descriptor
       * length.
       */
      public ProgramElementDescriptor(ByteSequence buffer) throws DecodeException{
        super(buffer);
        shrinkBuffer(5+getESInfoLength());
      }
      public static ByteSequence construct(int pid, int stream_type){
        byte[] bytes = new byte[5];
        return constructCore(bytes, stream_type, pid, 0);
      }
      /**
       * The header is written with dLen as ES_info_length, and the descriptors are then read into
       * bytes from offset 5.
       */
      public static ByteSequence construct(int pid, int stream_type, ByteSequence descriptors) throws IOException{
        int dLen = (int) descriptors.getLength();
        byte[] bytes = new byte[5+dLen];
        ByteArraySequence result = constructCore(bytes, stream_type, pid, dLen);
        AbstractByteSequence.fullRead(descriptors, 0L, bytes, 5, dLen);
        return result;
      }

      private static ByteArraySequence constructCore(byte[] buf, int stream_type, int pid, int dLen) {
        ByteArraySequence result = new ByteArraySequence(buf);
        CommonDecoder dec = new CommonDecoder(result);
        dec.setInteger(0, 8, stream_type);
        dec.setInteger(8, 3, 0x7);  // reserved
        dec.setInteger(11, 13, pid);
        dec.setInteger(24, 4, 0xf); // reserved
        dec.setInteger(28, 12, dLen);
        return result;
      }

      /** <br/>STREAM_TYPE_13818_VIDEO,STREAM_TYPE_13818_AUDIO */
      public int getStreamType(){ return integer(0, 8); }
      public void setStreamType(int x){ setInteger(0, 8, x);}
      public int getElementaryPID(){  return integer(11, 13); }
      public int getESInfoLength(){ return integer(28, 12); }
      /**
       * Because the constructor shrank the view, the descriptor area ends where this entry ends.
       */
      public ByteSequence getESBuffer(){ return new ShiftedSequence(buffer, 5); }
      public boolean isMPEG12(){ switch(getStreamType()){
          case 02: case 01: return true;
          default: return false;
      }}
      public boolean isH264(){ return 0x1b == getStreamType(); }
      public boolean isVideo(){ return isMPEG12() || isH264(); }
      /**
       * An entry counts as AC-3 if either form of marking is present.
       */
      public boolean isAC3(){ return anyAC3RegistrationDescriptor() || anyAC3AudioDescriptor(); }
      public boolean anyAC3RegistrationDescriptor(){return anyRegistrationDescriptor(0x41432d33); /* AC-3 */}
      public boolean anyAC3AudioDescriptor(){
          // Each predicate that looks at descriptors parses the ES buffer again, so a call such as
          // isPES can scan the same bytes several times.
          List<PacketInterpreter> scanned = ProgramDescriptor.scanDescriptors(null, getESBuffer());
        for(PacketInterpreter x : scanned) {
          if (x instanceof AC3AudioDescriptor) {
              return true;
          }
        }
        return false;
      }
      public boolean isVC1(){return anyRegistrationDescriptor(0x56432d31);}
      public boolean isWM9(){return anyRegistrationDescriptor(0x574d4139); }
      /**
       * The format identifier is compared as a long with the int argument widened; the positive
       * identifiers passed in here keep the same value.
       */
      public boolean anyRegistrationDescriptor(int formatIdentifier ){
        List<PacketInterpreter> scanned = ProgramDescriptor.scanDescriptors(null, getESBuffer());
        for(PacketInterpreter x : scanned) {
          if (x instanceof RegistrationDescriptor) {
            RegistrationDescriptor rd = (RegistrationDescriptor)x;
            long fid = rd.decoder.getFormatIdentifier();
            if (fid == formatIdentifier) {
              return true;
            }
          }
        }
        return false;
      }
      public boolean anyDVBAudioDescriptor(){
          List<PacketInterpreter> scanned = ProgramDescriptor.scanDescriptors(null, getESBuffer());
          for(PacketInterpreter x : scanned) {
              if (x instanceof UnknownProgramDescriptor) {
                  UnknownProgramDescriptor upd = (UnknownProgramDescriptor)x;
                  // Only descriptors that ProgramDescriptor did not recognize are checked, and
                  // only a tag of 106 matches.
                  if (106 == upd.decoder.getDescriptorTag())
                      return true;
              }
          }
          return false;
      }
      public boolean isAudio(){
          return isAC3() || isMPEGAudio() || isAAC() || isHEAAC();
      }
      public boolean isMPEGAudio(){ int st = getStreamType(); return st == 0x3 || st == 0x4; }
      public boolean isAAC(){ int st = getStreamType(); return st == 0xf; }
      public boolean isHEAAC(){ int st = getStreamType(); return st == 0x11; }
      /** return true if the elementary stream is carried in PES packets. */
      public boolean isPES(){
        switch(getStreamType()){
        case 01: case 02: case 03: case 04: case 06: case 0x0f:
        case 0x11: case 0x1b: return true;
        default: return isAC3() || isVC1() || isWM9();
        }
      }
      /** true for section-carried streams: SCTE35, ETV, DVB subtitles */
      public boolean isPSI() { return isSCTE35() || isETV() || isDVBSubtitle(); }
      public boolean isSCTE35(){ int st = getStreamType(); return st == STREAM_TYPE_SCTE35; }
      public boolean isETV(){
        return anyRegistrationDescriptor(0x05044554)
          || anyETVDescriptor()
          ;
      }
      public boolean anyETVDescriptor(){
          List<PacketInterpreter> scanned = ProgramDescriptor.scanDescriptors(null, getESBuffer());
          for(PacketInterpreter x : scanned) {
              if ((x instanceof ETVIntegratedSignalingDescriptor)
                  ||(x instanceof ETVBIFPlatformDescriptor))
                  return true;
          }
          return false;
      }
      public boolean isDVBSubtitle() {
          // stream_type 0x82 alone is not enough; the entry must also carry an ISO 639 language
          // descriptor.
          return (0x82 == getStreamType()) && hasISO639();
      }
      public boolean hasISO639() {
          List<PacketInterpreter> scanned = ProgramDescriptor.scanDescriptors(null, getESBuffer());
          for (PacketInterpreter x: scanned) {
              if (x instanceof ISO639LanguageDescriptor) {
                  return true;
              }
          }
          return false;
      }

    /**
     * This leaves the section CRC stale; the PMT's repairReservedBits recomputes it after
     * repairing every entry.
     */
    public void repairReservedBits(){
      setInteger(8, 3,  7);
      setInteger(24, 4, 15);
    }

    public void checkBadReservedBits(DiagnosticSink diagSink){
        Long packetNumber = null;
        try {
          packetNumber = MPEGTransportPacket.lookupPacketNumber(buffer);

        // These bits cover the two reserved fields that constructCore sets to ones: bits 8 to 10
        // and 24 to 27.
        int[] reserved = new int[]{
          8,9,10,
          24,25,26,27,
        };
        for(int off : reserved){
          if (!bitD(off)) {
            diagSink.diagnostic(
                                new DiagnosticSink.ErrorDiagnostic(MessageFormat.format("reserved bit {0} in PMT''s per-pid info was not 1", off),
                                                    packetNumber));
          }
        }
        }catch(Exception e){
          diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic((Throwable)e, packetNumber));
          e.printStackTrace();
        }
    }

    }
}
