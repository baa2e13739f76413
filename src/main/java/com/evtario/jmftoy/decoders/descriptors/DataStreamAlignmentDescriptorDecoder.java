/*
 * Reads the one-byte alignment type at byte 2 of a data stream alignment descriptor and maps it to
 * a localized label through Messages. Types 0 to 4 each have their own message key. Any other
 * value is formatted into a shared pattern with the number as its argument.
 */
package com.evtario.jmftoy.decoders.descriptors;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Messages;
import com.evtario.jmftoy.decoders.DecodeException;

import java.text.MessageFormat;

public class DataStreamAlignmentDescriptorDecoder extends ProgramDescriptorDecoder
{
    public static final int TAG = 6;

    public DataStreamAlignmentDescriptorDecoder( ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
    }

    public int getAlignmentType()
    {
        return integer(16,8);
    }

    public static String interpretAlignmentType( int alignmentType )
    {
        switch( alignmentType )
        {
            case 0: return Messages.getString("DataStreamAlignmentDescriptorDecoder.0"); 
            case 1: return Messages.getString("DataStreamAlignmentDescriptorDecoder.1"); 
            case 2: return Messages.getString("DataStreamAlignmentDescriptorDecoder.2"); 
            case 3: return Messages.getString("DataStreamAlignmentDescriptorDecoder.3"); 
            case 4: return Messages.getString("DataStreamAlignmentDescriptorDecoder.4"); 
            default:
                // MessageFormat fills the pattern's placeholder with alignmentType; for example,
                // an unlisted type 7 is substituted as 7.
                return MessageFormat.format(Messages.getString("DataStreamAlignmentDescriptorDecoder.5"),alignmentType); //$NON-NLS-1$
        }
    }
}
