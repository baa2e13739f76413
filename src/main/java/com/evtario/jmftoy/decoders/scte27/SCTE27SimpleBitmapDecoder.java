/*
 * Reads the fixed header fields of a simple bitmap record at fixed bit positions, then works out
 * where the variable part begins. An optional background block and an optional outline block each
 * push back the bitmap_length field and the compressed bitmap that follows it.
 */
package com.evtario.jmftoy.decoders.scte27;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

public
class SCTE27SimpleBitmapDecoder
    extends CommonDecoder
{

    public static final int NONE = 0x0; // no outline

    /**
     * The fixed header is nine bytes (72 bits). A set background bit adds eight more bytes, so the
     * outline starts at bit 72 or at bit 136.
     */
    final int outlineBitOffset = 72 + (getBackgroundStyle() ? 8 * 8 : 0);
    /**
     * Outline style NONE adds nothing and any other style adds 24 bits. With both background and
     * outline present, bitmap_length sits at bit 160, which is byte 20.
     */
    final int blBitOffset = outlineBitOffset + (0 == getOutlineStyle() ? 0 : 24);

    public SCTE27SimpleBitmapDecoder(ByteSequence buffer)
    {
        super(buffer);
    }

    public boolean getBackgroundStyle() { return bit(5); }
    public int getOutlineStyle() { return integer(6, 2); }
    public
    int getCharacterColor()
    { return integer(8, 16); }

    public
    int getBitmapTopHCoordinate()
    { return integer(8 * 3, 12); }

    public
    int getBitmapTopVCoordinate()
    { return integer(8 * 4 + 4, 12); }

    public
    int getBitmapBottomHCoordinate()
    { return integer(8 * 6, 12); }

    public
    int getBitmapBottomVCoordinate()
    { return integer(8 * 7 + 4, 12); }

    public
    int getBitmapLength()
    { return integer(blBitOffset, 16); }

    /**
     * Gives the start bit of each field in layout order. The last entry is where the compressed
     * bitmap begins.
     */
    public
    long[] partitions()
    {
        return new long[] {
            5, // background_style
            6, //    outline_style
            8, //    character_color
            8 * 3, //    bitmap_top_h_coordinate
            8 * 4 + 4, //    bitmap_top_v_coordinate
            8 * 6, //    bitmap_bottom_h_coordinate
            8 * 7 + 4, //    bitmap_bottom_v_coordinate
            blBitOffset, //    bitmap_length
            blBitOffset + 16, //    compressed_bitmap
        };
    }

    public
    ByteSequence
        getCompressedBitmap()
    {
        // Skips the two bitmap_length bytes. With neither background nor outline, the bitmap
        // starts at byte 11.
        return new Subsequence(buffer, blBitOffset / 8 + 2,
                               getBitmapLength());
    }
    
}
