package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.h264.H264Iterator;
import com.evtario.jmftoy.pi.h264.NALSlice;
import com.evtario.jmftoy.pi.h264.SliceHeader;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Checks one stream ID's H264 PES payloads in two ways: scanPayload checks NAL framing and header
 * fields, and scanH264 checks frame_num across slices.
 */
public class H264Checker implements ElementaryPacketScanner {

    public H264Checker(int streamID, DiagnosticSink diagSink) {
        this.streamID = streamID;
        this.diagSink = diagSink;
    }

    DiagnosticSink diagSink;

    private int streamID;

    // --------------- callbacks of ElementaryPacketScanner
    public void postprocess() {

    }

    public void preprocess() {
    }

    public void processElementaryPacket(PESPacket pkt) {
        // Packets on the same PID that carry other stream IDs are ignored.
        if (streamID != pkt.getStreamID()) return;
        scanPayload(pkt.getIndex(),pkt.getPayloadBuffer()) ;
        scanH264(pkt.getPayloadBuffer());    
    }

    private void scanH264(ByteSequence buffer) {
        H264Iterator iter = new H264Iterator(buffer);
        // This starts as null for every PES packet, so frame_num is never compared across packet
        // boundaries.
        NALSlice previousSlice = null;
        NALSlice   beta = null;
        while (iter.hasNext()) {
            PacketInterpreter pi = iter.next();
            if (pi instanceof NALSlice) {
                NALSlice sl = (NALSlice) pi;
                SliceHeader sh = sl.sliceHeader;
                if (sh!=null) {
                    // A NullPointerException from incomplete decoded fields is printed and the
                    // slice skipped, with no diagnostic.
                    try { 
                        int frameNum = sh.dec.frameNum;
                        int firstMbInSlice = sh.dec.firstMbInSlice;
                        // A slice whose first macroblock is nonzero continues a picture, so its
                        // frame_num must equal the previous slice's. Slices that start at
                        // macroblock 0 are exempt.
                        if (firstMbInSlice != 0) {
                            if (previousSlice != null) {
                                if (frameNum != previousSlice.sliceHeader.dec.frameNum) {
                                    Long packetNumber = null;
                                    try {
                                        // If the lookup fails, the diagnostic is still sent, with
                                        // a null packet number.
                                        packetNumber = MPEGTransportPacket.lookupPacketNumber(buffer);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    String message = "first_mb_in_slice != 0 and frame_num does not match previous slice";
                                    String detail = MessageFormat.format("first_mb_in_slice = {0} and frame_num != {1} ( = {2} )",
                                                                         firstMbInSlice,
                                                                         previousSlice.sliceHeader.dec.frameNum,
                                                                         frameNum
                                                                        );
                                    diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic(message,
                                                                                           detail,
                                                                                           packetNumber
                                                                                          )
                                                       );
                                }
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                previousSlice=sl;
            }
        }
    }
    
    public void processElementaryGarbage
        ( PacketInterpreter.Numbered pkt
          ) {
       // nothing to see here, yet
    }
    
    // --------------- handmade methods

    /** Incompletely scan an H264 elementary stream
      * just look at that putative NAL head, and note all errors.
      */
    public void scanPayload(long packetNumber, ByteSequence payload) {
        // Offsets are relative to the payload start. Every diagnostic reports them, through
        // clicheDetail.
        long cursor = 0;
        try {
            // number of zero bytes extra between NALS:
            // zero is mandatory, 1 is OK, a whole
            // slough of bytes is sometimes seen:
            // 00: (initial), likely OK
            // 00 00 00: OK
            // 00 .... 01: illegal but harmless (decoders treat >=3 00 00 01 as OK)
            // 01:  no "00 00 01", decoder in bogus state, video corrupted.

            while (payload.hasByteAt(cursor)) {
                // mandatory byte 00 precedes the NAL
                if (0!=payload.getByte(cursor)) {
                    diagSink.diagnostic
                        (
                         new DiagnosticSink.ErrorDiagnostic
                             ( "NAL must begin with 0",
                               clicheDetail(packetNumber,cursor),
                               packetNumberAt(payload,cursor) 
                               )
                         ) ;
                }
                // The cursor advances whether or not the byte was 0. A bad byte is reported, and
                // scanning continues at the expected position without resynchronising.
                cursor++;

                // mandatory NAL start code is 00 00 01
                if (!hasStartCode(payload,cursor)) {
                    diagSink.diagnostic
                        (
                         new DiagnosticSink.ErrorDiagnostic
                             ( "NAL missing 000001 start code",
                               clicheDetail(packetNumber,cursor),
                               packetNumberAt(payload,cursor) 
                               )
                         ) ;
                    
                }
                // Three bytes are skipped even when the start code is missing. The header checks
                // below then read whatever byte sits there.
                cursor += 3;

                // The header byte is read from its top bit: bit 0 is forbidden_zero_bit, bits 1-2
                // are nal_ref_idc and bits 3-7 are nal_unit_type. For example, 0x65 = 0 11 00101
                // gives nal_ref_idc 3 and type 5 (IDR).
                CommonDecoder dec = new CommonDecoder
                    (new ShiftedSequence(payload,cursor)) ;
                // forbidden_zero_bit Equal to 0.
                if (    dec.bit(0) )
                    {
                    diagSink.diagnostic
                        (
                         new DiagnosticSink.ErrorDiagnostic
                             ( "forbidden_zero_bit was 1 when it should be zero", 
                               clicheDetail(packetNumber,cursor) ,
                               packetNumberAt(payload,cursor) 
                               )                        
                         ) ;
                    }
                
                // nal_ref_idc equal to 0 for sequence parameter sets (see subclause 7.4.1), picture 
                // parameter sets (see subclause 7.4.2), slices and slice data partitions belonging to 
                // coded slices of coded pictures marked as "non-reference pictures" (see e.g. 
                // subclause 7.4.3), and slice data partition B‚ and slice data partition C NAL units (see 
                // subclause 7.4.3.2.1, equal to 001 for slice data partitions A NAL units (see subclause 
                // 7.4.3.2.1), equal to 010 for coded slices of IDR pictures and prefix NAL units, equal 
                // to 011 for coded slices of non-IDR pictures and coded slices of coded frames marked 
                // as "reference frames", and equal to 010 for sequence parameter sets.
                int nal_ref_idc =  dec.integer(1,2);
                int nal_unit_type = dec.integer(3,5);
                // An IDR slice (type 5) must be a reference. Types 6, 9, 10, 11 and 12 (SEI,
                // access unit delimiter, end of sequence, end of stream, filler) must carry
                // nal_ref_idc 0.
                if (nal_ref_idc == 0) {
                    if (nal_unit_type == 5) {
                        diagSink.diagnostic
                            (
                             new DiagnosticSink.ErrorDiagnostic
                                 ( "nal_ref_idc was 0 for an IDR slice",
                                   clicheDetail(packetNumber,cursor),
                                   packetNumberAt(payload,cursor)
                                   )
                             ) ;                        
                    }
                } else {
                    switch (nal_unit_type) {
                    case 6:
                    case 9: 
                    case 10:
                    case 11:
                    case 12:
                        // should this really be an error, or warning?
                        diagSink.diagnostic
                            (
                             new DiagnosticSink.ErrorDiagnostic
                                 ( MessageFormat.format
                                   ( "nal_ref_idc was {0} when it should be 0 for nal_unit_type {1}",
                                     nal_ref_idc,
                                     nal_unit_type 
                                     ),
                                   clicheDetail(packetNumber,cursor),
                                   packetNumberAt(payload,cursor) 
                                   )
                             ) ;                        
                        break;
                    }
                }
                // reserved.  Decoders must ignore.
                // two reserved values we might expect
                // to see are
                // 19: coded slice of an auxiliary coded picture without partitioning, and
                // 13: Sequence parameter set extension
                // (from ITU/ISO H.264 / MPEG_AVC table 7-1)
                if (nal_unit_type > 13 && nal_unit_type != 19) {
                    // Because the type field is 5 bits, this reports the values 14-18 and 20-31.
                    diagSink.diagnostic
                        (
                         new DiagnosticSink.ErrorDiagnostic
                             (
                              MessageFormat.format
                              ("saw reserved nal_unit_type {0}",
                               
                               nal_unit_type 
                               ) ,
                              clicheDetail(packetNumber,cursor),
                              packetNumberAt(payload,cursor) 
                              )
                         ) ;                        
                }
                
                // emulation prevention:
                // input is  00 00 0[0-3]
                // output is 00 00 03 0[0-3]
                // 00 00 01 must not occur in a conforming stream.
                // Decoders must treat it as a resynch point.
                
                cursor++;
                // scan the rest of the NAL;
                // an NAL ends with 000001 or end-of-buffer
                if (payload.hasByteAt(cursor+2)) {
                    // scanRBSP needs at least three bytes, two to prime its window and one to
                    // test. With fewer, the NAL body is left unchecked and scanning ends.
                    cursor = scanRBSP(payload, cursor, packetNumber);
                    // If scanRBSP ran to the end of the buffer, no further NAL follows.
                    if (payload.hasByteAt(cursor)) {
                        // back up onto the byte which must be
                        // the mandatory 00 preceding the next NAL
                        cursor--;
                        // scanRBSP returns the offset of "00 00 01", so the byte before it is
                        // checked as the mandatory 00. After a 3-byte start code, that byte is the
                        // last byte of the previous NAL and is reported unless it is 0.
                        continue;
                    } else break;
                } else break;
            }
        } catch (IOException ioe) {
            // Any read failure ends the scan of this payload with one diagnostic at the offset
            // reached.
            diagSink.diagnostic
                (
                 new DiagnosticSink.ErrorDiagnostic
                     ( ioe.getLocalizedMessage(),
                       clicheDetail(packetNumber,cursor),
                       packetNumberAt(payload,cursor)
                       )
                 ) ;
        }
    }
    
    
    /**
     * Returns the offset of the "00 00 01" that starts the next NAL, or the end of the buffer. The
     * low 24 bits of scan always hold the last three bytes read.
     */
    private long
    scanRBSP ( ByteSequence payload
               , long cursor
               , long packetNumber
               ) throws IOException {
        // prime the sliding window with the first two bytes
        long scan = ( payload.getUnsignedByte(cursor  ) << 8 
                      | payload.getUnsignedByte(cursor+1)
                      );
        cursor += 2;
        while (payload.hasByteAt(cursor)) {
            scan = ( scan << 8 | payload.getUnsignedByte(cursor) );
            // Only three bytes are kept. For example, the bytes 12 00 00 01 leave scan at 0x000001
            // == 1.
            scan &= 0xFFFFFF ; // mask low-order 24 bits
            // Here the cursor is on the 01. The adjustment after the loop moves the result back
            // onto the first 00.
            if        ( scan == 1) {
                // found new NAL start code 00 00 01;
                // the cursor is backed up by 2 below
                break;
            } else if (scan == 0 
                       && payload.hasByteAt(cursor+1)
                       && 1 == payload.getByte(cursor+1)) {
                // follow-on NAL start code 00 00 00 01;
                // the next byte completes 00 00 01
                cursor++;
            } else {
                // check for reserved byte sequences
                if (scan == 2 || scan == 0)  {
                    diagSink.diagnostic
                        (
                         new DiagnosticSink.ErrorDiagnostic
                             ( MessageFormat.format
                               ( "saw forbidden 00 00 0{0}",
                                 scan
                                 ),
                               clicheDetail(packetNumber,cursor),
                               packetNumberAt(payload,cursor) 
                               )
                         ) ;                        
                } else if (scan==3) {
                    if (payload.hasByteAt(cursor+1)) {
                        // emulation prevention code; please ignore it
                        int x = payload.getUnsignedByte(cursor+1);
                        switch (x) {
                        // A 03 followed by 00-03 is emulation prevention. Any other following byte
                        // is reported.
                        case 0: case 1: case 2: case 3: break;
                        default: 
                            diagSink.diagnostic
                                (
                                 new DiagnosticSink.ErrorDiagnostic
                                     ( MessageFormat.format
                                       ( "saw forbidden 00 00 03 {0}",
                                         Integer.toHexString(x)
                                         ),
                                       clicheDetail(packetNumber,cursor),
                                       packetNumberAt(payload,cursor) 
                                       )
                                 ) ;                        
                            break;
                        }
                    } else {
                        // A 03 at the very end cannot be checked against the byte that would
                        // follow it.
                        diagSink.diagnostic
                            (
                             new DiagnosticSink.ErrorDiagnostic
                                 ( "buffer ends with 00 00 03",
                                   clicheDetail(packetNumber,cursor),
                                   packetNumberAt(payload,cursor) 
                                   )
                             ) ;                        
                    }
                }
                // note that since we're LOOKING for 00 00 01,
                // we ignore the possibility that they're not
                // word-aligned.
                cursor++;
            }
        }
        // The caller guarantees at least one pass through the loop, so scan can equal 1 here only
        // through the break.
        if (scan == 1) cursor -= 2;
        return cursor;
    }

    public static String clicheDetail(long pesPacketNumber,
                                      long cursor) {
        return MessageFormat.format
        ( "PES #{0} payload @{1}",
          pesPacketNumber,
          cursor
          ) ;
    }
    /**
     * Returns false on a short buffer or a read failure, and never throws.
     */
    private final static boolean hasStartCode(ByteSequence buffer,long offset ) {
        try {
            return buffer.hasByteAt(offset+2L)
                && 0 == buffer.getByte(offset + 0L)
                && 0 == buffer.getByte(offset + 1L)
                && 1 == buffer.getByte(offset + 2L)
                ;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the lookup fails, and the diagnostic then carries no packet number.
     */
    private final static Long packetNumberAt(ByteSequence buffer, long cursor) {
        try {
            return MPEGTransportPacket.lookupPacketNumber(new ShiftedSequence(buffer,cursor));
        } catch (IOException someProblem) {
            return null;
        } 
    }
}
