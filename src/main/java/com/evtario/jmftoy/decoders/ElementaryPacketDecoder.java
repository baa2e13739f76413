package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.pi.MPEGElementaryStream;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Decodes one PES packet; all field positions are bit offsets from the first byte of the buffer.
 */
public class ElementaryPacketDecoder extends CommonDecoder {
    public static final int PROGRAM_STREAM_MAP = 0xBC;
    public static final int PADDING_STREAM = 0xBE;
    public static final int PRIVATE_STREAM_2 = 0xBF;
    public static final int ECM_STREAM = 0xF0;
    public static final int EMM_STREAM = 0xF1;
    public static final int DSMCC_STREAM = 0xF2;
    public static final int H222_1_E = 0xF8;
    public static final int PROGRAM_STREAM_DIRECTORY = 0xFF;

    
    /**
     * Marker for the (buffer, Object) constructor.
     *
     * With this value the buffer is only shrunk to the packet length once
     * the buffer reaches past that length, and it is never shrunk for a
     * packet with optional PES headers whose PES packet length is 0.
     */
    public static final Object MAGIC_PUSI = new Object();
    
    /**
     * Same as the (buffer, false) constructor.
     */
    public ElementaryPacketDecoder (ByteSequence buffer)
    throws DecodeException {
        this(buffer, false);
    }
    
    /**
     * Use shrinkBuffer() to fix the logical buffer size if raw==false
     */
    public ElementaryPacketDecoder (ByteSequence buffer, boolean raw)
    throws DecodeException {
        super(buffer);
        // The first 24 bits must be the 0x000001 prefix, and this is checked before any length
        // field is trusted to shrink the buffer.
        if(integerD(0, 24)!=1)
            throw new DecodeException("PES packets must start with 0x000001",
                                       this.buffer);
        if (!raw)
            shrinkBuffer(properLength());
    }
    
    /**
     * Use shrinkBuffer() to fix the logical buffer size,
     * in all but a very special case where the magicvalue is
     * MAGIC_PUSI.
     */
    public ElementaryPacketDecoder (ByteSequence buffer, Object magic)
    throws DecodeException {
        super(buffer);
        if(integerD(0, 24)!=1)
            throw new DecodeException("PES packets must start with 0x000001",
                                      this.buffer);
        // With MAGIC_PUSI, a packet with optional PES headers and a PES packet length of 0 skips
        // the length search and is not shrunk.
        if (magic!=MAGIC_PUSI ||
            !hasOptionalPESHeader() ||
            0!=getPESPacketLength()) {
            long properlength = properLength();
            // With MAGIC_PUSI, shrink only once the buffer holds a byte at the packet end, so a
            // packet not yet fully buffered is left unbounded.
            if (magic!=MAGIC_PUSI ||
                buffer.hasByteAt(properlength))
                shrinkBuffer(properlength);
        }
    }
    
    private long properLength() {
        if(hasOptionalPESHeader()) {
            int pesPacketLength = getPESPacketLength();
            if(0==pesPacketLength)
                /* A PES packet length of 0 gives no length;
                 * search for the next PES, pack or system header start code instead.
                 */
                return huntForPESPacket();
            else
                return 6+pesPacketLength;
        } else {
            // The length field counts bytes after itself, so the total is 6 + value; for example,
            // 100 gives 106.
            return 6+getPESPacketLength();
        }
    }
    
    private long huntForPESPacket() {
        // The scan starts after the header: 9 fixed bytes plus the header data length.
        return huntForPESPacket(buffer, 9+getPESHeaderDataLength());
    }

    /**
     * Scans buf from scan for the next start code that begins a PES packet,
     * a pack header or a system header.
     *
     * @return  the offset of that start code.
     *          Returns buf.getLength() if the start code found has no
     *          code byte or no further start code exists, and the last
     *          scan position if reading fails.
     */
    public static long huntForPESPacket(ByteSequence buf, long scan) {
        try {
            while (true) {
                // findNextStartCode works relative to the shifted view, so scan is added back to
                // get an offset in buf.
                long candidate = scan+Util.findNextStartCode(new ShiftedSequence(buf, scan));
                // A start code sits at the very end of the buffer with no code byte, so the packet
                // runs to the end.
                if (!buf.hasByteAt(candidate+3)) return buf.getLength();
                int code = buf.getUnsignedByte(candidate+3);
                if(MPEGElementaryStream.isPESPackOrSys(code))
                    return candidate;
                else // continue after this start code
                    scan = candidate+3;
            }
        } catch (EOFException _ex) {
            // No further start code exists, so the packet runs to the end of the buffer.
            return buf.getLength();
        } catch (IOException _ex) {
            _ex.printStackTrace();
            return scan;
        }
    }

    
    
    private int payloadOffset() {
        if (hasOptionalPESHeader()) {
            // For example, with a PTS only the header data length is 5, so the payload starts at
            // byte 14.
            return 9+getPESHeaderDataLength();
        } else {
            return 6;
        }
    }

    /**
     * Returns the payload of this packet, which answers the properties
     * "PTS", "DTS", "PTSOFFSET" and "PESHEADER".
     */
    public ByteSequence getPayloadBuffer() {
        try {
            TimeStamp DTS = hasDTS() ? getDTS() : null;
            TimeStamp PTS = hasPTS() ? getPTS() : null;
            // -1 stands for no PTS; DTSSubsequence then reports PTSOFFSET as null anyway.
            long PTSOffset = hasPTS() ? getPTSOffset() : -1;
            return new DTSSubsequence(PTS, DTS, buffer, payloadOffset(), PTSOffset, this);
        } catch (DecodeException e) {
            // The checked DecodeException is wrapped so callers need not declare it.
            throw new UndeclaredThrowableException(e);
        }
    }
    
    
    /**
     * True if this packet's stream ID carries the optional PES header
     * fields (flags, header data length, PTS/DTS and so on).
     */
    public boolean hasOptionalPESHeader() {
        return hasOptionalPESHeader_(getStreamID());
    }
    
    /**
     * @param streamID hasOptionalPESHeader() == hasOptionalPESHeader_(getStreamID()).
     *
     * @see #hasOptionalPESHeader()
     */
    public static boolean hasOptionalPESHeader_(int streamID) {
        switch(streamID) {
            case ElementaryPacketDecoder.PADDING_STREAM:
            case ElementaryPacketDecoder.PRIVATE_STREAM_2:
            case ElementaryPacketDecoder.ECM_STREAM:
            case ElementaryPacketDecoder.EMM_STREAM:
            case ElementaryPacketDecoder.DSMCC_STREAM:
            case ElementaryPacketDecoder.H222_1_E:
            case ElementaryPacketDecoder.PROGRAM_STREAM_DIRECTORY:
            case ElementaryPacketDecoder.PROGRAM_STREAM_MAP:
                return false;
            default:
                return true;
        }
    }

    
    public int getStreamID() {
        // The stream ID is byte 3, right after the 0x000001 prefix.
        return integer( 24, 8);
    }
    
    public void setStreamID(int newVal) {
        setInteger(24, 8, newVal);
    }
    
    public int getPESPacketLength() {
        // Bytes 4 and 5; 0 means the length is not given.
        return integer( 32, 16);
    }

    /**
     * Sets the PES packet length field.
     *
     * @param newLength  value must not exceed 65535
     */
    public void setPESPacketLength(int newLength) {
        setInteger(32, 16, newLength);
    }

    /** True if the PTS_DTS_flags announce a PTS. */
    public boolean hasPTS() {
        /* We have a PTS if the bit field PTS_DTS_flags says:
         *  0x -> no PTS
         *  10 -> yes PTS
         *  11 -> yes PTS
         */
        return bit(56); // bit 1 of PTS_DTS_flags
    }

    /**
     * Returns the PTS, or null if !hasPTS().
     */
    public TimeStamp getPTS()
    throws DecodeException {
        if(!hasPTS()) return null;
        // The PTS starts at bit 76, after the 4-bit prefix at the start of byte 9 (bit 72).
        return get33int(this, 76);
    }



    /**
     * Writes the PTS and the 4-bit prefix in front of it,
     * which is set to the current PTS_DTS_flags.
     *
     * @param pts  Not null
     */
    public void setPTS(TimeStamp pts) throws IOException {
        // The prefix is copied from the current flags ('10' or '11'), so setPTSDTSFlags must run
        // before this.
        set33int(this, 76, pts);
        setIntegerD(72, 4, getPTSDTSFlags());
    }

    /**
     * Reads a 33-bit timestamp split into 3, 15 and 15 bits with
     * a marker bit after each part, and returns it as a TimeStamp.
     *
     * @param bit_offset  The bit position of the top 3 bits of the timestamp
     */
    public static TimeStamp get33int(CommonDecoder decoder, int bit_offset)
    throws DecodeException {
        // Marker bits at +3 and +19 are skipped; the parts join as 3+15+15 = 33 bits.
        return new TimeStamp(
                decoder.longD(bit_offset, 3) << 30 |
                decoder.longD(bit_offset + 4, 15) << 15 |
                decoder.longD(bit_offset + 20, 15));
    }
    /**
     * Writes a 33-bit timestamp split into 3, 15 and 15 bits with
     * a marker bit after each part.
     *
     * @param timeStamp  Not null
     *
     * @param bit_offset  The bit position of the top 3 bits of the timestamp
     */
    public static void set33int(CommonDecoder decoder, int bit_offset,
            TimeStamp timeStamp)
    throws IOException {
        final long ts = timeStamp.asLong();
        decoder.setLongD(bit_offset, 3, ts >> 30);  // 3 bits
        decoder.setBit(bit_offset+3, true);  // Marker_Bit
        decoder.setLongD(bit_offset+4, 15, ts >> 15);
        decoder.setBit(bit_offset+19, true);  // Marker_Bit
        decoder.setLongD(bit_offset+20, 15, ts);
        decoder.setBit(bit_offset+35, true);  // Marker_Bit
    }


    /**
     * Returns the true offset of byte 14 of this packet,
     * used as the "PTSOFFSET" property of the payload.
     */
    public long getPTSOffset() {
        // Byte 14 is the first byte after the 5-byte PTS field at bytes 9 to 13.
        return buffer.getTrueOffset(14);
    }

    /**
     * Returns the DTS, or null if !hasDTS().
     */
    public TimeStamp getDTS()
    throws DecodeException {
        if(!hasDTS()) return null;
        else return get33int(this, 116);
    }

    /**
     * Returns the DTS for this packet.
     * If there is none, then return the PTS.
     */
    public TimeStamp getLogicalDTS()
    throws DecodeException {
        return hasDTS() ? getDTS() : getPTS();
    }

    public void setDTS(TimeStamp dts)
    throws IOException {
        // The DTS occupies bytes 14 to 18, after the PTS, with the fixed prefix 0001 at bit 112.
        set33int(this, 116, dts);
        setIntegerD(112, 4, 0x01);
    }


    /**
     * Returns the true offset of byte 19 of this packet.
     */
    public long getDTSOffset() {
        // Byte 19 is the first byte after the DTS field.
        return buffer.getTrueOffset(19);
    }


    /*****************************************************
     * Now for the variable getters follow.
     */
    
    /**
     * @return one of:
     *          '00' no PTS or DTS fields
     *          '01' forbidden value
     *          '10' pts only
     *          '11' both pts and dts
     */
    public int getPTSDTSFlags() {
        return integer( 56, 2);
    }

    /**
     * @param newVal one of:
     *          '00' no PTS or DTS fields
     *          '01' forbidden value
     *          '10' pts only
     *          '11' both pts and dts
     *
     * @see #getPTSDTSFlags()
     */
    public void setPTSDTSFlags(int newVal) {
        setInteger(56, 2, newVal);
    }

    /**
     * Says whether there is DTS data for this packet,
     * that is whether the PTS_DTS_flags are '11'.
     * <p>
     * Hint: call hasOptionalPESHeader() before calling this.
     */
    public boolean hasDTS() {
        return getPTSDTSFlags()==3;
    }

    public boolean getESCRFlag()
    throws DecodeException {
        return bitD(58);
    }

    public boolean getESRateFlag()
    throws DecodeException {
        return bitD(59);
    }

    public boolean getDSMTrickModeFlag()
    throws DecodeException {
        return bitD(60);
    }

    public boolean getAdditionalCopyInfoFlag()
    throws DecodeException {
        return bitD(61);
    }

    public boolean getPESCRCFlag()
    throws DecodeException {
        return bitD(62);
    }

    public boolean getPESExtensionFlag()
    throws DecodeException {
        return bitD(63);
    }

    public int getPESHeaderDataLength() {
        // Byte 8 counts the optional header bytes that follow it.
        return integer(64, 8);
    }

    /** Bit position of the previous PES packet CRC field. */
    public int getPreviousPESPacketCRCPos()
    throws DecodeException {
        // Optional fields are chained in order: ESCR (48 bits), ES rate (24), trick mode (8), copy
        // info (8), CRC (16), extension. Each position is the previous one plus its size if its
        // flag is set.
        int offset = getAdditionalCopyInfoPos();
        if(getAdditionalCopyInfoFlag())
            return offset + 8;
        else
            return offset;
    }

    /** Bit position of the DSM trick mode field. */
    public int getDSMTrickModePos()
    throws DecodeException {
        int offset = getESRatePos();
        if(getESRateFlag())
            return offset + 24;
        else
            return offset;
    }

    public int getAdditionalCopyInfoPos()
    throws DecodeException {
        int offset = getDSMTrickModePos();
        if(getDSMTrickModeFlag())
            return offset + 8;
        else
            return offset;
    }

    public int getESCRPos() {
        // 72 is the first bit after the 9 fixed bytes. Each of the PTS and DTS takes 40 bits, so
        // flags '10' give 112 and '11' give 152.
        int offset = 72;
        int PTSDTSFlags = getPTSDTSFlags();
        if ((PTSDTSFlags&1)!=0) offset += 40;
        if ((PTSDTSFlags&2)!=0) offset += 40;
        return offset;
    }

    public int getESRatePos()
    throws DecodeException {
        int offset = getESCRPos();
        if(getESCRFlag())
            return offset + 48;
        else
            return offset;
    }

    //////////////////////
    /// Variable parts follow:

    public boolean getPESPrivateDataFlag()
    throws DecodeException {
        return bitD(getPESExtensionPos());
    }

    public boolean getPackHeaderFieldFlag()
    throws DecodeException {
        return bitD(1 + getPESExtensionPos());
    }

    public boolean getProgramPacketSequenceCounterFlag()
    throws DecodeException {
        return bitD(2 + getPESExtensionPos());
    }

    public boolean getPSTDBufferFlag()
    throws DecodeException {
        return bitD(3 + getPESExtensionPos());
    }

    public boolean getPESExtensionFlag2()
    throws DecodeException {
        return bitD(7+getPESExtensionPos());
    }

    /** Bit position of the PES extension field. */
    public int getPESExtensionPos()
    throws DecodeException {
        int offset = getPreviousPESPacketCRCPos();
        if(getPESCRCFlag())
            return offset + 16;
        else
            return offset;
    }

    public int getPE_packHeaderFieldPos()
    throws DecodeException {
        // The extension flags take 8 bits, followed by 128 bits of private data when that flag is
        // set.
        return getPESExtensionPos() + 8 +
            (getPESPrivateDataFlag() ? 128 : 0);
    }

    public int getPackFieldLength()
    throws DecodeException {
        return integerD(getPE_packHeaderFieldPos(), 8);
    }

    public int getPE_programPacketSequenceCounterPos()
    throws DecodeException {
        return getPE_packHeaderFieldPos() +
            (getPackHeaderFieldFlag() ? 8 + getPackFieldLength()*8 : 0);
    }

    public int getPE_PSTDBufferPos()
    throws DecodeException {
        return getPE_programPacketSequenceCounterPos() +
            (getProgramPacketSequenceCounterFlag() ? 16 : 0);
    }

    public boolean getPSTDBufferScale()
    throws DecodeException {
        return bitD(2+getPE_PSTDBufferPos());
    }

    public int getPSTDBufferSize()
    throws DecodeException {
        return integerD(3+getPE_PSTDBufferPos(), 13);
    }



    public long getPayloadLength() {
        if(hasOptionalPESHeader())
            return (int)(getLength() - 9 - getPESHeaderDataLength());
        else {
            int packetLength = getPESPacketLength();
            if(packetLength==0)
                return getLength() - (9 + getPESHeaderDataLength());
            else
                return packetLength;
        }
    }

    public int getHeaderLength() {
        if(hasOptionalPESHeader())
            return 9 + getPESHeaderDataLength();
        else
            return 6;
    }

    public int getPESScramblingControl()
    throws DecodeException {
        return integerD(50, 2);
    }

    public boolean getPESPriority()
    throws DecodeException {
        return bitD(52);
    }

    public boolean getDataAlignmentIndicator()
    throws DecodeException {
        return bitD(53);
    }

    public boolean getCopyright()
    throws DecodeException {
        return bitD(54);
    }

    public boolean getOriginalOrCopy()
    throws DecodeException {
        return bitD(55);
    }



    /**
     * Says whether this stream ID is a video stream.
     *
     * @return (streamID >= 0xE0) && (streamID < 0xF0)
     */
    public static boolean isVideoStream(int streamID) {
        return streamID>=0xE0 && streamID<0xF0;
    }



    /**
     * Returns a raw copy of this header backed by a hardened copy
     * of its buffer.
     */
    public ElementaryPacketDecoder safeClone() {
        try {
            // raw=true, because the hardened copy already has the packet's length and must not be
            // shrunk again.
            return new ElementaryPacketDecoder(
                buffer.harden(0, buffer.getLength()), true);
        } catch (RuntimeException e) {
            // Unchecked exceptions pass unchanged; only checked ones are wrapped.
            throw e;
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);            
        }
    }
    
    public static byte[] fabricateHeader(int streamID, int payloadlength,
                                          TimeStamp PTS, TimeStamp DTS) {
        try {
            final byte[] header = new byte[computeHeaderSize(streamID, PTS, DTS)];
            final ByteArraySequence buffer = new ByteArraySequence(header);
            final int PESPacketLength =
                (payloadlength>0) ? (header.length + payloadlength - 6) : 0;
    
            /* Write header */
            header[0] = 0;
            header[1] = 0;
            header[2] = 1;
            header[3] = (byte)streamID;
            final ElementaryPacketDecoder hdr =
                new ElementaryPacketDecoder(buffer, true);
            hdr.setInteger(32, 16, PESPacketLength);
            if(hasOptionalPESHeader_(streamID)) {
                // 0x80 sets the fixed '10' bits at the top of byte 6 and clears all of its flags;
                // byte 7 clears all optional-field flags.
                header[6] = (byte)0x80;
                header[7] = 0;
                header[8] = (byte)(header.length - 9);  // PES header data length
                // The flags must be set before setPTS, which copies them into the PTS prefix.
                hdr.setPTSDTSFlags(PTS==null ? 0 : DTS==null ? 2 : 3);
                if(null!=PTS) {
                    hdr.setPTS(PTS);
                    // A DTS is written only together with a PTS, matching flags '11'.
                    if (null!=DTS) hdr.setDTS(DTS);
                }
            }
            return header;
            
        } catch (DecodeException e) {
            throw new UndeclaredThrowableException(e);
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * Returns the byte length of a fabricated header.
     *
     * @return  9, plus 5 for a PTS and 5 more for a DTS, if the stream
     *          has optional PES headers.  Otherwise, 6.
     */
    public static int computeHeaderSize(int streamID, TimeStamp PTS, TimeStamp DTS) {
        if (hasOptionalPESHeader_(streamID)) {
            // A DTS without a PTS adds nothing.
            return 9 + (PTS==null ? 0 : 5 + (DTS==null ? 0 : 5));
        } else {
            return 6;
        }
    }
    
    /**
     * A payload view that answers the PTS, DTS, PTS offset and PES header as properties.
     */
    public static class DTSSubsequence extends ShiftedSequence {
        private final TimeStamp PTS;
        private final TimeStamp DTS;
        private final long PTSOffset;
        private final ElementaryPacketDecoder pesHeader;

        public static final String KEY_PESHEADER = "PESHEADER";
        
        public DTSSubsequence(TimeStamp PTS, TimeStamp DTS,
                               ByteSequence buffer,
                               long base, long PTSOffset,
                               ElementaryPacketDecoder pesHeader) {
            super(buffer, base);
            this.PTS = PTS;
            this.DTS = DTS;
            this.PTSOffset = PTSOffset;
            if (pesHeader!=null) {
                // Keeps a raw copy over a hardened header buffer instead of the live decoder.
                this.pesHeader = pesHeader.safeClone();
            } else {
                this.pesHeader = null;
            }
        }
        
        @Override
        public Object getLocalProperty(long localOffset, Object key) {
            if("DTS".equals(key))
                return DTS;
            else if ("PTS".equals(key))
                return PTS;
            else if ("PTSOFFSET".equals(key))
                return PTS==null ? null : Long.valueOf(PTSOffset);
            else if (KEY_PESHEADER.equals(key))
                return pesHeader;
            else
                return null;
        }
        
        /**
         * @return  the hardened subsequence, wrapped again so that it keeps
         *          the PTS, DTS, PTS offset and PES header.
         */
        @Override
        public ByteSequence harden(long pos, long length)
        throws IOException {
            // Base 0, because the hardened sequence already starts at pos.
            return new DTSSubsequence(PTS, DTS, super.harden(pos,length), 0, PTSOffset, pesHeader);
        }
        

        public static TimeStamp lookupPTS(ByteSequence buffer)
        throws IOException {
            final Object o = buffer.getProperty(0, "PTS");
            // A value of another type counts as absent.
            if(o!=null && (o instanceof TimeStamp))
                return (TimeStamp)o;
            else
                return null;
        }
        
        
        public static TimeStamp lookupDTS(ByteSequence buffer)
        throws IOException {
            final Object o = buffer.getProperty(0, "DTS");
            if(o!=null && (o instanceof TimeStamp))
                return (TimeStamp)o;
            else
                return lookupPTS(buffer);
        }
        
    } // end DTSSubsequence
    
    public static ElementaryPacketDecoder getPESHeader(ByteSequence buffer)
    throws IOException {
        // The cast fails if the property holds another type.
        return (ElementaryPacketDecoder)buffer.getProperty(0, 
                                                     DTSSubsequence.KEY_PESHEADER);
    }
}

/* vim: shiftwidth=4:tabstop=4:expandtab
*/
