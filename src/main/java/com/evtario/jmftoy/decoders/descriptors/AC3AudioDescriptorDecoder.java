/*
 * Reads an AC-3 audio descriptor whose later fields sit at offsets that depend on earlier ones.
 * The constructor works out two bit offsets once: after_langcod2, where the third section starts,
 * and after_text, where the additional info begins. The third-section, text and additional-info
 * getters all read relative to these offsets, so they depend on the constructor having set them.
 */
package com.evtario.jmftoy.decoders.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

/**
    Decoder for the AC-3 audio descriptor.
 */
public class AC3AudioDescriptorDecoder extends ProgramDescriptorDecoder
{
    public AC3AudioDescriptorDecoder( final ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
        // When the channel count is 0, the byte at offset 6 is read as a second language code, so
        // the third section starts at bit 56 instead of bit 48.
        after_langcod2 = (getNumChannelsD()==0) ? 8 * 7 : 8 * 6;
        if( hasText() ) {
            // The text block is one byte at after_langcod2, one byte of text length and code, then
            // the text bytes. For example, with after_langcod2=48 and a text length of 5,
            // additional info starts at bit 48+8+8+40=104, which is byte 13.
            after_text = after_langcod2 + 8 + 8 + 8 * getTextLenD();
            // getLength counts bytes while after_text counts bits, hence the division by 8.
            if( getLength() < after_text / 8 ) throw new DecodeException("too short to be an AC-3 Audio Descriptor");
        } else {
            // No text section: nothing follows the fields already read.
            after_text = (int) (8 * getLength());
        }
    }

    public int getSampleRateCode()
    {
        return integer(16,3);
    }

    public int getBSID()
    {
        return integer(19,5);
    }

    public int getBitRateCode()
    {
        return integer(24,6);
    }

    public int getSurroundMode()
    {
        return integer(30,2);
    }

    public int getBSMod()
    {
        return integer(32,3);
    }

    /**
     * Unchecked variant of getNumChannelsD: a DecodeException from integerD comes out wrapped in
     * UndeclaredThrowableException.
     */
    public int getNumChannels()
    {
        try { return getNumChannelsD(); }
        catch( DecodeException exc ) { throw new UndeclaredThrowableException(exc); }
    }

    public int getNumChannelsD() throws DecodeException
    {
        return integerD(35,4);
    }

    public boolean getFullSvc()
    {
        return bit(39);
    }

    public boolean hasLangCod()
    {
        return buffer.hasByteAt(5);
    }

    public int getLangCod()
    {
        return integer(40,8);
    }

    public boolean canHasLangCod2()
    {
        return buffer.hasByteAt(6);
    }

    public int getLangCod2()
    {
        return integer(48,8);
    }

    public boolean hasThirdSection()
    {
        return buffer.hasByteAt(after_langcod2/8);
    }

    public int getMainID()
    {
        return integer(after_langcod2,3);
    }

    public int getASvcFlags()
    {
        return integer(after_langcod2,8);
    }

    /**
     * Text counts as present when a byte exists right after the first byte of the third section.
     */
    public boolean hasText()
    {
        return buffer.hasByteAt((after_langcod2/8)+1);
    }

    public int getTextLenD() throws DecodeException
    {
        return integerD(after_langcod2+8,7);
    }

    public int getTextLen()
    {
        try { return getTextLenD(); }
        catch( DecodeException exc ) { throw new UndeclaredThrowableException(exc); }
    }

    public boolean getTextCode()
    {
        return bit(after_langcod2+15);
    }

    public byte[] getText_()
    {
        // the text follows the byte holding text length and text code
        try { return getBytes(after_langcod2/8+2,getTextLen()); }
        catch( IOException exc ) { throw new UndeclaredThrowableException(exc); }
    }

    /**
     * When the text code bit is set, the bytes are decoded with string. Otherwise they are read as
     * 16-bit characters, so a text length of 6 yields 3 characters.
     */
    public String getText()
    {
        if( getTextCode() ) return string(getText_());
        else {
            char[] rval = getUnicode16(after_langcod2/8+2,getTextLen()/2);
            return new String(rval);
        }
    }

    public ByteSequence getAdditionalInfo()
    {
        // after_text is in bits. Without text it equals the whole descriptor length, so the
        // returned view starts at the end of the buffer.
        return new ShiftedSequence(buffer,after_text/8);
    }

    private int after_text; // measured in bits
    private int after_langcod2; // measured in bits
}
