package com.evtario.jmftoy.decoders.descriptors;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.CommonPacketInterpreter;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

/**
    This notes the presence of the EIA-608 and/or EIA-708 within the MPEG stream, and
    gives some simple description of their availability and utility.
 */
public class CaptionServiceDescriptorDecoder extends ProgramDescriptorDecoder
{
    public static final int TAG = 0x86;

    public CaptionServiceDescriptorDecoder( ByteSequence buffer ) throws DecodeException
    {
        super(buffer);
    }

    public int getNumberOfServices()
    {
        return integer(19,5);
    }

    public List<Service> getServices() throws DecodeException
    {
        ArrayList<Service> rval = new ArrayList<Service>();
        // Record i spans bytes 3+6*i to 8+6*i, so the test keeps only records whose last byte lies
        // inside the buffer. For example, with a length of 15, records 0 and 1 are built and the
        // loop stops at i=2 because 20 is not below 15.
        for( int i=0; i<getNumberOfServices() && (8+6*i)<buffer.getLength(); ++i ) {
            rval.add(new Service(new ShiftedSequence(buffer,3+i*6)));
        }
        return rval;
    }

    /**
     * One 6-byte service entry; the constructor trims the view it is given to those 6 bytes.
     */
    public static class Service extends CommonDecoder
    {
        public Service( ByteSequence buf ) throws DecodeException
        {
            super(buf);
            shrinkBuffer(6);
        }

        public String getLanguage()
        {
            try { return stringD(0,3); }
            catch( IOException exc ) { throw new UndeclaredThrowableException(exc); }
        }

        /**
         * Copies byteLength bytes from byteOffset via fullRead and decodes them with string; an
         * IOException from the read propagates to the caller.
         */
        private String stringD( int byteOffset, int byteLength ) throws IOException
        {
            byte[] x = new byte[byteLength];
            AbstractByteSequence.fullRead(buffer,byteOffset,x,0,x.length);
            return string(x);
        }

        public boolean getCCType()
        {
            return bit(24);
        }

        /**
         * Valid only when the type bit is clear; when it is set, this throws instead of returning
         * bit 31.
         */
        public boolean getLine21Field() throws DecodeException
        {
            if( getCCType() ) throw new DecodeException("descriptor does not specify line21");
            return bit(31);
        }

        /**
         * The inverse of getLine21Field: valid only when the type bit is set, and it reads the 6
         * bits ending at bit 31.
         */
        public int getCaptionServiceNumber() throws DecodeException
        {
            if( !getCCType() ) throw new DecodeException("descriptor specifies line21");
            return integer(26,6);
        }

        public boolean getEasyReader()
        {
            return bit(32);
        }

        public boolean getWideAspectRatio()
        {
            return bit(33);
        }

        public String report()
        {
            StringBuffer rval = new StringBuffer();
            rval.append(report("language"));
            if( getCCType() ) rval.append(report("caption service number"));
            else {
                try { rval.append("  line21 field "+(getLine21Field()?"2":"1")+"\n"); }
                catch( DecodeException exc ) { throw new UndeclaredThrowableException(exc); }
            }
            rval.append(report("easy reader"));
            rval.append(report("wide aspect ratio"));
            return rval.toString();
        }

        /**
         * Prefixes two spaces to CommonPacketInterpreter's line for the named field, so entries
         * indent under the descriptor.
         */
        private String report( String field )
        {
            return "  " + CommonPacketInterpreter.report(this,field);
        }
    }
}
