/*
 * Decodes a splice_insert command and builds simple ones. The constructor walks the optional parts
 * in order: the cancel flag, then either one program splice time or a loop of component entries,
 * then an optional five-byte break duration. Along the way it records the byte offsets
 * duration_off and upid_off, then trims the buffer so getLength reports the command's real size to
 * the enclosing section. fabricate and its two helpers write the program-splice form bit by bit,
 * and each helper returns how many bits it used.
 */
package com.evtario.jmftoy.decoders.scte35;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public
class SpliceInsertCommandDecoder
    extends CommonDecoder
{
    /**
     * Null when the event is cancelled or carries no duration; getDuration and getAutoReturn throw
     * in that case.
     */
    public CommonDecoder breakDurationDecoder;
    /**
     * Set only for a program splice that is not immediate.
     */
    public SpliceTimeDecoder timeDecoder;
    /**
     * Holds one decoder per component, in loop order, for component splices; null otherwise.
     */
    List<SpliceComponentDecoder> descriptors; 

    long splice_time_offset = 6;
    long component_count_offset = 6;

    long duration_off;
    /**
     * Byte offset of unique_program_id; the command ends four bytes later.
     */
    long upid_off;

    public static final int SPLICE_COMMAND_TYPE = 0x05;
    
    public SpliceInsertCommandDecoder(ByteSequence buffer)
        throws DecodeException, IOException
    {
        super(buffer);
        if (getSpliceEventCancelIndicator()) {
            // A cancelled event keeps only the 4-byte event ID and the byte holding the cancel
            // flag.
            shrinkBuffer(5);
            this.timeDecoder = null;
            this.descriptors = null;
            duration_off = 100;
            breakDurationDecoder = null;
            upid_off = 0;
        } else {
            // Byte 6 follows the event ID, the cancel byte and the flag byte at bit 40.
            long off = 6;
            if (getProgramSpliceFlag()) {
                if (!getSpliceImmediateFlag()) {
                    this.timeDecoder = new SpliceTimeDecoder(new ShiftedSequence(buffer, off));
                    off += this.timeDecoder.getLength();
                } else {
                    this.timeDecoder = null;                    
                }
                this.descriptors = null;
            } else {
                this.timeDecoder = null;
                int dLength = getComponentCount();
                this.descriptors = new ArrayList<SpliceComponentDecoder>();
                // The component count sits at byte 6, so the first component starts at byte 7.
                off += 1;
                for (long i = 0; i < dLength; i += 1) {
                    // Each component is told whether the splice is immediate, because that decides
                    // whether it carries a splice time.
                    SpliceComponentDecoder x = new SpliceComponentDecoder(new ShiftedSequence(buffer, off), getSpliceImmediateFlag());
                    descriptors.add(x);
                    off += x.getLength();
                }                
            }
            duration_off = off;
            if (getDurationFlag()) {
                this.breakDurationDecoder = new SpliceBreakDurationDecoder(new ShiftedSequence(buffer,
                                                                               duration_off));
                // The break duration decoder trims itself to five bytes, so upid_off is
                // duration_off + 5.
                this.upid_off = duration_off + breakDurationDecoder.getLength();
            } else {
                this.breakDurationDecoder = null;
                this.upid_off = duration_off;
            }
            // Adds unique_program_id (2 bytes), avail_num (1) and avails_expected (1). A program
            // splice with a 5-byte time and a duration gives 6 + 5 + 5 + 4 = 20.
            shrinkBuffer(upid_off + 4);                
        }
    }

    public long getSpliceEventID() { return long_(0, 32); }
    public boolean getSpliceEventCancelIndicator() { return bit(32); }

    public boolean getOutOfNetworkIndicator() throws DecodeException
    { return bitD(40); }
    public boolean getProgramSpliceFlag() throws DecodeException
    { return bitD(41); }
    public boolean getDurationFlag() throws DecodeException
    { return bitD(42); }
    public boolean getSpliceImmediateFlag() throws DecodeException
    { return bitD(43); }
    public int getComponentCount() throws DecodeException
    { return integerD(48, 8); }

    public long getDuration() throws DecodeException
    {
        if (null == breakDurationDecoder)
            throw new DecodeException("this splice_insert() does not have a duration");
        return breakDurationDecoder.longD(7, 33);
    }
    public boolean getAutoReturn() throws DecodeException
    {
        if (null == breakDurationDecoder)
            throw new DecodeException("this splice_insert() does not have a duration");
        return breakDurationDecoder.bitD(0);
    }

    /**
     * upid_off is in bytes, so it is scaled to bits.
     */
    public int getUniqueProgramId() throws DecodeException
    { return integerD(upid_off * 8, 16); }
    public int getAvailNum() throws DecodeException
    { return integerD(upid_off * 8 + 16, 8); }
    public int getAvailExpected() throws DecodeException
    { return integerD(upid_off * 8 + 24, 8); }

    public static
    ByteSequence
        fabricate(// no cancel
                  // no out_of_network_indicator
                  // no program_splice_flag
                  // no duration_flag
                  // no splice_immediate_flag
                  // no component_count

                  int spliceEventId,// splice_event_id
                  boolean outOfNetworkIndicator,
                  TimeStamp spliceTime,
                  // no component_count
                  // no descriptor_component_tag[i]
                  // no component_splice_time[i]

                  int uniqueProgramId,// unique_program_id
                  int availNum,// avail_num
                  int availsExpected,// avails_expected
                  TimeStamp duration,
                  boolean autoReturn)
    {
        // Counts 6 fixed bytes, then 1 for an absent splice time or 5 for a present one (33 / 8
        // truncates to 4), 5 for a duration, and 4 trailing bytes. With both present that is 20;
        // with neither it is 11.
        int sz =
            6 +
            (null == spliceTime ? 1 : 1 + 33 / 8) +
            (null == duration ? 0 : 1 + 33/8) +
            4;
        byte[] rval_ = new byte[sz];
        ByteArraySequence rval = new ByteArraySequence(rval_);
        CommonDecoder dec = new CommonDecoder(rval);

        dec.setLong(     0, 32, spliceEventId);
        dec.setBit(     32, false); // splice_event_cancel_indicator
        dec.setInteger( 33, 7, 0x7F);// reserved
        dec.setBit(     40, outOfNetworkIndicator); // out_of_network_indicator
        dec.setBit(     41, true); // program_splice_flag
        dec.setBit(     42, null != duration); // duration_flag
        // Never immediate, so a null spliceTime is written as a one-byte splice time with its time
        // flag cleared.
        dec.setBit(     43, false); // splice_immediate_flag
        dec.setInteger( 44, 4, 0x0F);// reserved

        int x = 48;
        x += setSpliceTime(dec, x, spliceTime);
        // Each helper returns the bits it wrote, so x lands on unique_program_id: 48 + 40 + 40 =
        // 128, which is byte 16.
        x += setBreakDuration(dec, x, autoReturn, duration);
        dec.setInteger(x, 16, uniqueProgramId);
        // The increments put avail_num at x + 16 and avails_expected at x + 24.
        dec.setInteger((x += 16), 8, availNum);
        dec.setInteger((x += 8), 8, availsExpected);

        return rval;
    }

    public static
    int setSpliceTime(CommonDecoder dec, int bitOffset,
                      TimeStamp spliceTime)
    {
        // Returns the size written in bits: 8 without a time, 40 with one.
        if (null == spliceTime) {
            // A cleared first bit followed by seven reserved ones, one byte in all.
            dec.setInteger(bitOffset, 8, 0x7F); // time_specified_flag
            return 8;
        }
        // Seven ones: the time flag set plus six reserved bits, ahead of the 33-bit time.
        dec.setInteger(bitOffset, 7, 0x7F);
        dec.setLong(bitOffset + 7, 33, spliceTime.asLong());
        return 33 + 7;
    }

    public static
    int setBreakDuration(CommonDecoder dec, int bitOffset,
                         boolean autoReturn, TimeStamp duration)
    {
        // Writes nothing and adds no bits when there is no duration.
        if (null == duration)
            return 0;
        dec.setBit(bitOffset, autoReturn); //auto_return
        // bitOffset advances in place, so each write starts where the previous one ended.
        dec.setInteger((bitOffset += 1), 6, 0xFF);
        dec.setLong((bitOffset += 6), 33, duration.asLong());
        return 1 + 6 + 33;
    }

}
