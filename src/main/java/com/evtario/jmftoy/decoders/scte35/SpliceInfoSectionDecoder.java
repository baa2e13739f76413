/*
 * Parses a splice information section and builds new ones. The constructor trims the buffer to the
 * announced section length and hands the command bytes at byte 14 to a decoder chosen by command
 * type. It then uses that decoder's length to locate descriptor_loop_length and walks the
 * descriptor loop, picking a decoder for each descriptor tag. boff_dll is the state the
 * constructor shares with getDescriptorLoopLength, and it only holds a real offset once the
 * command is parsed. fabricate works the other way: it lays out the fixed fields, command and
 * descriptors in a fresh array and finishes with a CRC recalculation.
 */
package com.evtario.jmftoy.decoders.scte35;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public
class SpliceInfoSectionDecoder
    extends CommonDecoder
{
    /**
     * Decoder for the command bytes. It is a generic CommonDecoder for unrecognized types, or when
     * parsing raised IllegalArgumentException.
     */
    public CommonDecoder spliceCommand;
    /**
     * One entry per parsed descriptor, in loop order. A descriptor that failed to parse becomes a
     * generic CommonDecoder over the remaining loop bytes.
     */
    public List<CommonDecoder> descriptors = new ArrayList<CommonDecoder>();

    /**
     * Bit offset of descriptor_loop_length. It stays zero until the constructor sets it after
     * parsing the command.
     */
    protected long boff_dll;
    
    static public final int TABLE_ID = 0xFC;

    /**
     * @bug This is buggy in that it does not deal properly with descriptors that
     * are badly damaged, rendering the DescriptorLoopLength value in
     * the container itself unreliable.
     */
    public
    SpliceInfoSectionDecoder(ByteSequence buf)
        throws DecodeException, IOException
    {
        super(buf);

        // Bytes after the announced section are dropped, so getCRC reads the last four bytes of
        // the section itself.
        shrinkBuffer(3 + getSectionLength());

        /*
         * Because we're handling messages that might be erroneous,
         * and because bits (instead of bytes) are being used
         * everywhere, it's not as easy as one might hope.
         */

        try {
            int scl = getSpliceCommandLength();
            // 0xFFF means the command length is derived from the rest of the section. For example,
            // 40 unencrypted bytes leave 40 - 14 - 2 - 4 = 20.
            if (0xFFF == scl)
                scl = (int) buffer.getLength()
                    - 14 /* the fixed fields */ - 2 /* descriptor_loop_length */ - 4 /* CRC_32 */
                    - (getEncryptedPacket() ? 4 : 0 /* E_CRC_32 */);
            // Fourteen fixed bytes come before the command: table ID, two bytes of flags and
            // section length, protocol version, five bytes of encryption bits and PTS adjustment,
            // cw_index, three bytes of tier and command length, and the command type.
            ByteSequence subBuffer = new Subsequence(buffer, 3 + 8 + 3, scl);
            this.spliceCommand = pickCommand(subBuffer,
                                             getSpliceCommandType());
            // Uses the decoder's own trimmed length rather than the length field, so the
            // descriptor loop is placed where the parsed command ends.
            boff_dll = 14 * 8;
            if (null != spliceCommand)
                boff_dll += spliceCommand.getLength() * 8;
            
            // Descriptors start right after the two-byte loop length. With a zero-length command,
            // off is (112 + 16) / 8 = 16.
            long off = (boff_dll + 16) / 8;
            // This must come after boff_dll is assigned, since getDescriptorLoopLength reads at
            // that offset.
            int dLength = getDescriptorLoopLength();
            for (long i = 0; i < dLength; ) {
                
                CommonDecoder x;
                
                // Each descriptor gets a view that starts at the first unconsumed loop byte and is
                // sized to the bytes that remain.
                Subsequence subBuf = new Subsequence(buffer,
                                                     off + i,
                                                     dLength - i);
                try {
                    x = parseSpliceDescriptor(subBuf);
                } catch (DecodeException ex) {
                    ex.printStackTrace();
                    // On a decode failure, the rest of the loop becomes one generic entry sized to
                    // all the remaining bytes.
                    x = new CommonDecoder(subBuf);
                }
                // Advances by the bytes the descriptor decoder kept after trimming itself.
                i += x.getLength();
                descriptors.add(x);
            }
            
        } catch (java.lang.IllegalArgumentException e) {
            // hopefully never
            e.printStackTrace();
            // Falls back to a generic command over everything after the fixed fields. Descriptors
            // parsed before the failure stay in the list.
            spliceCommand = new CommonDecoder(new ShiftedSequence(buffer, 3 + 8 + 3));
        }
    }

    /**
     * Dispatches on the first byte of buf, the descriptor tag. Tags 0x00 and 0x02 get their own
     * decoders, and any other tag gets the generic descriptor decoder.
     */
    public static
    UnknownSpliceDescriptorDecoder
        parseSpliceDescriptor(Subsequence buf) throws DecodeException
    {
        int spliceDescriptorTag =
            (new CommonDecoder(buf)).integer(0, 8);
        switch (spliceDescriptorTag) {
        case SpliceDescriptorDecoder.SPLICE_DESCRIPTOR_TAG:
            return new SpliceDescriptorDecoder(buf);
        case SegmentationDescriptorDecoder.SPLICE_DESCRIPTOR_TAG:
            return new SegmentationDescriptorDecoder(buf);
        default:
            return new UnknownSpliceDescriptorDecoder(buf);
        }
    }

    private static
    CommonDecoder
        pickCommand(ByteSequence subBuffer, int spliceCommandType)
        throws DecodeException, IOException
    {
        // Types 0x00, 0x05, 0x04 and 0x06 get dedicated decoders. Any other type keeps the raw
        // command bytes in a CommonDecoder.
        switch (spliceCommandType) {
        case SpliceNullCommandDecoder.SPLICE_COMMAND_TYPE:
            return new SpliceNullCommandDecoder(subBuffer);
        case SpliceInsertCommandDecoder.SPLICE_COMMAND_TYPE:
            return new SpliceInsertCommandDecoder(subBuffer);
        case 0x04:
            return new SpliceScheduleCommandDecoder(subBuffer);
        case 0x06:
            return new TimeSignalDecoder(subBuffer);
        default:
            return new CommonDecoder(subBuffer);
        }
    }

    /**
     * @param ptsAdjustment makes more sense to calculate after repackaging
     *                      the splice_command_*
     */
    public static
    ByteSequence
        fabricate(TimeStamp ptsAdjustment,
                  int spliceCommandType,
                  ByteSequence spliceCommand,
                  ByteSequence[] descriptors)
        throws IOException
    { return fabricate(ptsAdjustment, spliceCommandType, spliceCommand, Arrays.asList(descriptors)); }

    /**
     * @param ptsAdjustment makes more sense to calculate after repackaging
     *                      the splice_command_*
     */
    public static
    ByteSequence
        fabricate(TimeStamp ptsAdjustment,
                  int spliceCommandType,
                  ByteSequence spliceCommand,
                  Iterable<ByteSequence> descriptors)
        throws IOException
    {
        // The command bytes are copied as given, and their length goes into the 12-bit
        // splice_command_length field.
        int commandLength = (int) spliceCommand.getLength();
        int descriptorLoopLength = 0;
        // descriptors is iterated twice, here and again when copying, so it must yield the same
        // items both times.
        for (ByteSequence desc : descriptors)
            descriptorLoopLength += desc.getLength();
        // The total is 14 fixed bytes, the command, two loop-length bytes, the descriptors and the
        // CRC. A 5-byte command and no descriptors give 25 bytes, which is section_length 22.
        int length = 
            14 +
            commandLength +
            2 + descriptorLoopLength +
            4;
        
        byte[] rval_ = new byte[length];
        ByteArraySequence rval = new ByteArraySequence(rval_);
        CommonDecoder dec = new CommonDecoder(rval);

        dec.setInteger(  0, 8, TABLE_ID);
        dec.setBit(      8, false);
        dec.setBit(      9, false);
        dec.setInteger( 10, 2, 0x3);// reserved
        dec.setInteger( 12, 12, length - 3);
        dec.setInteger( 24, 8, 0);// protocol_version
        dec.setBit(     32, false);// encrypted_packet
        dec.setInteger( 33, 6, 0x3F);// encryption_algorithm
        // The 33-bit PTS adjustment ends at bit 71, just before cw_index.
        dec.setLong(    39, 33, ptsAdjustment.asLong());
        dec.setInteger( 72, 8, 0xFF);// cw_index
        dec.setInteger( 80, 12, 0xFFF);// tier
        dec.setInteger( 92, 12, commandLength);
        dec.setInteger(104,  8, spliceCommandType); // must match spliceCommand
        // offset of base fields is 11 bytes
        ByteArraySequence scCopy = new ByteArraySequence(rval_, 11 + 3, commandLength);
        // The command is copied to byte 14, the same place the constructor reads it from.
        AbstractByteSequence.overwrite(scCopy, spliceCommand);
        int base = 11 + 3 + commandLength;
        // base is a byte offset here, so it is multiplied by eight to give a bit offset.
        dec.setInteger(base * 8, 16, descriptorLoopLength);
        base += 2;
        // Descriptors are laid back to back in iteration order, with no gap before the CRC.
        for (ByteSequence desc : descriptors) {
            int len = (int) desc.getLength();
            scCopy = new ByteArraySequence(rval_, base, len);
            AbstractByteSequence.overwrite(scCopy, desc);
            base += len;
        }

        // Runs last, once every byte that comes before the CRC has been written.
        ProgramMapTableDecoder.recalcCRC(rval);

        return rval;
    }

    public int getTableID() { return integer(0, 8); }
    public boolean getSectionSyntaxIndicator() { return bit(8); }
    public boolean getPrivateIndicator() { return bit(9); } 
    public int getSectionLength() { return integer(12, 12); }
    public int getProtocolVersion() { return integer(24, 8); }
    public boolean getEncryptedPacket() { return bit(32); }
    public int getEncryptionAlgorithm() { return integer(33, 6); } 
    public TimeStamp getPTSAdjustment()
    { return new TimeStamp(long_(39, 33)); } 
    /**
     * Writes in place. The stored CRC stays as it was until recalcCRC is called.
     */
    public void setPTSAdjustment(TimeStamp newVal)
    { setLong(39, 33, newVal.asLong()); } 
    public int getCWIndex() { return integer(72, 8); }
    public int getSpliceCommandLength() { return integer(92, 12); }
    public int getSpliceCommandType() { return integer(104, 8); } 
    /**
     * Only meaningful after the constructor has set boff_dll.
     */
    public int getDescriptorLoopLength() { return integer(boff_dll, 16); }

    /**
     * Reads the last 32 bits of the trimmed section.
     */
    public long getCRC()
    { return long_(buffer.getLength()*8 - 32, 32); }

    public void recalcCRC() throws IOException
    { ProgramMapTableDecoder.recalcCRC(buffer); }
}
