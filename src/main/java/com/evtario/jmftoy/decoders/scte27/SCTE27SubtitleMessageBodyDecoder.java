/*
 * Reads a subtitle message body at fixed bit offsets: a three-byte language code, display flags
 * and timing, then a 16-bit block_length at byte 10 that sizes the block returned by getBlock.
 */
package com.evtario.jmftoy.decoders.scte27;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;

import java.io.IOException;

public
class SCTE27SubtitleMessageBodyDecoder
    extends CommonDecoder
{

    public static final int SIMPLE_BITMAP = 0x01;

    public SCTE27SubtitleMessageBodyDecoder(ByteSequence buffer)
    {
        super(buffer);
    }

    public byte[] getISO639LanguageCode() throws IOException {
        return getBytes(0, 3);
    }
    public String getISO639LanguageString() throws IOException {
        return string(getISO639LanguageCode());
    }
    public boolean getPreClearDisplay() { return bit(24); }
    public boolean getImmediate() { return bit(25); }
    public int getDisplayStandard() { return integer(27, 5); }
    public long getDisplayInPTS() { return long_(32, 32); }
    /**
     * subtitle_type takes the high four bits of byte 8. One bit later, at bit 69, the 11-bit
     * display duration begins.
     */
    public int getSubtitleType() { return integer(8*8, 4); }
    public int getDisplayDuration() { return integer(8*8+5, 11); }
    public int getBlockLength() { return integer(8*10, 16); }

    public ByteSequence getBlock()
    {
        // The block follows the 12 fixed header bytes and spans block_length bytes.
        return new Subsequence(buffer, 12, getBlockLength());
    }
    
}
