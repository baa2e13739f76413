/*
 * Decodes a segmentation descriptor and builds new ones. Two bit offsets are computed once at
 * construction: sut_boff for the upid type and sti_boff for the segmentation type ID. Together
 * they locate every field after the fixed 12 bytes. Both depend on the flags at bits 88 and 89,
 * the component count and the upid length. fabricate writes the simplest layout, with program
 * segmentation set and no duration, so its output decodes back through the same offsets.
 */
package com.evtario.jmftoy.decoders.scte35;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public
class SegmentationDescriptorDecoder
    extends UnknownSpliceDescriptorDecoder 
{
    public static final int SPLICE_DESCRIPTOR_TAG = 0x2;

    public static final int UPID_TYPE_NONE = 0x0;
    public static final int UPID_TYPE_USER = 0x1;
    public static final int UPID_TYPE_ISCII = 0x2;
    public static final int UPID_TYPE_AD_ID = 0x3;

    public static final int CHAPTER_START = 0x20;
    public static final int CHAPTER_END = 0x21;
    public static final int NATIONAL_ADVERTISEMENT_START = 0x30;
    public static final int NATIONAL_ADVERTISEMENT_END = 0x31;
    public static final int LOCAL_ADVERTISEMENT_START = 0x32;
    public static final int LOCAL_ADVERTISEMENT_END = 0x33;
    
    /**
     * Without program segmentation, one count byte at bit 96 and six bytes per component come
     * before the upid, and a duration adds 40 bits. Two components plus a duration give 96 + 8 +
     * 96 + 40 = 240.
     */
    protected int sut_boff = 96 + (getProgramSegmentationFlag() ? 0 : 8 + 48 * integer(96, 8))
        + (getSegmentationDurationFlag() ? 40 : 0);
    /**
     * Field initializers run after super(buffer) in textual order, so sut_boff is already set.
     * Example: with neither component loop nor duration, a 12-byte upid gives 96 + 16 + 96 = 208.
     */
    protected int sti_boff = sut_boff + 16 + 8 * getSegmentationUpidLength();

    public
    SegmentationDescriptorDecoder(ByteSequence buffer)
        throws DecodeException
    {
        super(buffer);
    }

    /**
     * Fills a new zeroed array field by field. segmentationUpid must not be null, and its length
     * goes into an 8-bit field.
     */
    public static ByteSequence fabricate(int segmentationEventId,
                                         int segmentationUpidType,
                                         byte[] segmentationUpid,
                                         int segmentationTypeId,
                                         int chapter,
                                         int chapterCount)
    {
        int upidLength = segmentationUpid.length;
        // Adds 12 fixed bytes, 2 upid header bytes, the upid itself and 3 trailing bytes, so a
        // 4-byte upid gives 21.
        int bufLen = 17 + upidLength;
        byte[] rval_ = new byte[bufLen];
        ByteSequence rval = new ByteArraySequence(rval_);
        CommonDecoder dec = new CommonDecoder(rval);

        dec.setInteger( 0, 8, SPLICE_DESCRIPTOR_TAG);
        dec.setInteger( 8, 8, bufLen - 2); // "splice_descriptor_tag" not included
        // Writes a fixed 32-bit identifier into bytes 2 to 5; the event ID follows at bit 48.
        dec.setLong(16, 32, 0x43554549);
        dec.setLong(48, 32, segmentationEventId);
        dec.setBit(80, false); // segmentation_event_cancel_indicator
        dec.setInteger(81, 7, 0x7F);
        dec.setBit(88, true); // program_segmentation_flag
        dec.setBit(89, false); // segmentation_duration_flag
        dec.setInteger(90, 6, 0x3F);// DOM says "reserved"
        // The sum is 96, the bit where the upid type starts. This matches sut_boff when program
        // segmentation is set and duration is not.
        int cursor = 8 + 8 + 32 + 32 + 1 + 7 + 1 + 1 + 6;
        dec.setInteger( cursor, 8, segmentationUpidType);
        dec.setInteger( cursor + 8, 8, upidLength);
        // The upid bytes start at byte 14, after the type and length bytes at 12 and 13.
        System.arraycopy(segmentationUpid, 0, rval_, cursor/8 + 2,
                         upidLength);
        // Moves past the type, length and upid to the segmentation type ID, which is followed by
        // chapter and chapter count.
        cursor += (8+8) + (8 * upidLength);
        dec.setInteger( cursor, 8, segmentationTypeId);
        dec.setInteger( cursor + 8, 8, chapter);
        dec.setInteger( cursor + 16, 8, chapterCount);

        return rval;
    }

    public long getSegmentationEventId() { return long_(48, 32); }
    public boolean getSegmentationEventCancelIndicator() { return bit(80); }
    public boolean getProgramSegmentationFlag() { return bit(88); }
    public boolean getSegmentationDurationFlag() { return bit(89); }
    public int getSegmentationUpidType() { return integer(sut_boff, 8); }
    public int getSegmentationUpidLength()
    { return integer(sut_boff + 8, 8); }
    /**
     * sut_boff is in bits, so it is turned into bytes and the two upid header bytes are skipped.
     */
    public ByteSequence getSegmentationUpid()
    { return new Subsequence(buffer, sut_boff/8 + 2, getSegmentationUpidLength()); }
    public int getSegmentationTypeId() { return integer(sti_boff, 8); }
    public int getChapter() { return integer(sti_boff + 8, 8); }
    public int getChapterCount() { return integer(sti_boff + 16, 8); }
    /**
     * Writes the one byte in place. The offsets and length fields are not recomputed.
     */
    public void setChapterCount(int newval)
    { setInteger(sti_boff + 16, 8, newval); }
}
