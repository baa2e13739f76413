/*
 * Reads an ISO 639 language descriptor: a list of 4-byte entries after the 2-byte header, each a
 * 3-byte language code followed by a 1-byte audio type. The constructor rejects sizes that do not
 * leave whole entries. The indexed getters find entry i at byte 2+4*i, so callers keep i below
 * getCodeCount. interpretAudioType turns the type into a localized label.
 */
package com.evtario.jmftoy.decoders.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Messages;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;
import java.text.MessageFormat;

public class ISO639LanguageDescriptorDecoder extends ProgramDescriptorDecoder
{
    public static final int TAG = 10;

    public ISO639LanguageDescriptorDecoder( ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
        // The total length must be 2 plus a multiple of 4; for example, 10 passes with two entries
        // and 9 throws.
        if( 2!=(getLength()%4) ) throw new DecodeException("bad size; length%4 != 2  (length=" + getLength() + ")",buffer);
    }

    /**
     * For example, a length of 10 gives (10-2)/4 = 2 entries.
     */
    public int getCodeCount()
    {
        return (int) ((getLength()-2)/4);
    }

    public byte[] getISO639LanguageCode( int i ) throws IOException
    {
        return getBytes(2+4*i,3);
    }

    public String getISO639LanguageString( int i ) throws IOException
    {
        return string(getISO639LanguageCode(i));
    }

    public int getAudioType( int i )
    {
        // The audio type is the fourth byte of entry i, at byte 5+4*i, converted to a bit offset
        // for integer.
        return integer((5+4*i)*8,8);
    }

    public static String interpretAudioType( int audioType )
    {
        switch( audioType )
        {
            case 0: return Messages.getString("ISO639LanguageDescriptorDecoder.3"); 
            case 1: return Messages.getString("ISO639LanguageDescriptorDecoder.4"); 
            case 2: return Messages.getString("ISO639LanguageDescriptorDecoder.5"); 
            case 3: return Messages.getString("ISO639LanguageDescriptorDecoder.6"); 
            default:
                return MessageFormat.format(Messages.getString("ISO639LanguageDescriptorDecoder.7"),audioType); //$NON-NLS-1$
        }
    }
}
