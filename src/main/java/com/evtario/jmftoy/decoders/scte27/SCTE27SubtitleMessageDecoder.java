/*
 * Decodes a subtitle message section. The constructor rejects any table ID other than 0xC6, then
 * trims the buffer to the length the section announces. A flag at bit 25 decides whether five
 * segmentation bytes come before the language code, which fixes where getMessageBody starts. The
 * body runs up to the trailing four-byte CRC that getCRC32 reads.
 */
package com.evtario.jmftoy.decoders.scte27;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

public
class SCTE27SubtitleMessageDecoder
    extends CommonDecoder
{
    public static final int TABLE_ID = 0xC6;

    /**
     * This is set before the constructor body runs, so it reads bit 25 before the table ID is
     * checked. It is 9 bytes with the overlay and 4 without.
     */
    public final int languageCodeBitOffset =
        getSegmentationOverlayIncluded() ? 9 * 8 : 4 * 8;

    public
    SCTE27SubtitleMessageDecoder(ByteSequence buffer)
        throws DecodeException
    {
        super(buffer);

        if (TABLE_ID != getTableId())
            throw new DecodeException("wrong table_ID ("
                                      + getTableId() + " != "
                                      + TABLE_ID +
                                      ")");

        // section_length counts the bytes after the first three, so a value of 37 keeps 40 bytes.
        shrinkBuffer(properLength());
    }

    public int properLength() { return 3 + getSectionLength(); }
    public int getTableId() { return integer(0, 8); }
    public int getSectionLength() { return integer(12, 12); }
    public boolean getSegmentationOverlayIncluded()
    { return bit(25); }
    public int getProtocolVersion() { return integer(26, 6); }
    public int getTableExtension() { return integer(4*8, 16); }
    public int getLastSegmentNumber() { return integer(48, 12); }
    public int getSegmentNumber() { return integer(60, 12); }

    public ByteSequence getMessageBody()
    {
        int bodyOffset = languageCodeBitOffset / 8;
        // The CRC is left out. With properLength 40 and no overlay, the body is 40 - 4 - 4 = 32
        // bytes; with the overlay it is 27.
        return new Subsequence(buffer, bodyOffset,
                               properLength() - bodyOffset - 4);
    }
    
    public long getCRC32()
    {
        // Reads the last 32 bits of the trimmed section.
        return long_(properLength() * 8 - 32, 32);
    }

}
