/*
 * Splits an H.264 byte stream into NAL units at start codes, parsing only as far as get needs and
 * caching each parsed element in order. Each getNextPacket step consumes one piece at cursor:
 * bytes ahead of the next start code become a HexDump, a unit at the cursor is parsed by
 * NALUnit.parse, and a parse failure falls back to a HexDump reaching to the following start code.
 * One State object is passed to every NALUnit.parse call and keeps the most recent SPS, PPS, slice
 * header and timestamps it is given, so parsing has to go forward in buffer order. The end of data
 * surfaces as IndexOutOfBoundsException, which LazyIterator uses to stop.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.h264.PictureParameterSetDecoder;
import com.evtario.jmftoy.decoders.h264.SequenceParameterSetDecoder;
import com.evtario.jmftoy.decoders.h264.SliceHeaderDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.h264.NALUnit;
import com.evtario.jmftoy.pi.h264.NALUnitDecodable;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.tree.TreeNode;

/**
 * This is like the {@link LazyPESList}, but for H.264 elementary packets
 * instead.
 *
 */
public
class LazyNALPacketList extends AbstractList<PacketInterpreter>
{
    ByteSequence buffer;
    /**
     * Byte offset of the first unparsed byte; it only moves forward.
     */
    long cursor = 0;
    public State state;
    ArrayList<PacketInterpreter> packets = new ArrayList<PacketInterpreter>();
    TreeNode parent;

    public LazyNALPacketList( TreeNode parent, ByteSequence buffer ) {
        this( parent, buffer, new State() );
    }

    public LazyNALPacketList( TreeNode parent, ByteSequence buffer, State state ) {
        this.buffer = buffer;
        this.parent = parent;
        this.state = state;
    }

    public
    PacketInterpreter get( int index ) {
        // When the buffer runs out before index is reached, getNextPacket throws
        // IndexOutOfBoundsException, ending the loop the same way as List.get on a short list.
        while( index >= packets.size() ) {
            getNextPacket();
        }
        return packets.get( index );
    }

    private
    void getNextPacket() {
        if( !buffer.hasByteAt( cursor ) ) {
            throw new IndexOutOfBoundsException( "attempt to get packet after buffer is exhausted" );
        }
        // A result greater than cursor means the bytes at cursor do not begin with a start code,
        // so they are wrapped as a HexDump up to the start code.
        long scan = Util.findNextStartCode( buffer, cursor );
        PacketInterpreter pi;
        long newCursor;
        if( scan > cursor ) {
            pi = new HexDump( parent, new Subsequence( buffer, cursor, scan-cursor ) );
            newCursor = scan;
        } else {
            try {
                pi = NALUnit.parse( parent, new ShiftedSequence(buffer,scan), state );
                // Advances past the parsed unit by its reported length.
                newCursor = scan + pi.getLength();
            } catch( DecodeException e ) {
                // Searching from cursor+3 skips the start code at cursor itself so the unparseable
                // unit is not found again; the HexDump covers everything from cursor to the next
                // start code.
                scan = Util.findNextStartCode( buffer, cursor+3 );
                pi = new HexDump( e.getLocalizedMessage(), parent, new Subsequence( buffer, cursor, scan-cursor ) );
                newCursor = scan;
            } catch( RuntimeException e ) {
                e.printStackTrace();
                scan = Util.findNextStartCode( buffer, cursor+3 );
                pi = new HexDump( e.getLocalizedMessage(), parent, new Subsequence( buffer, cursor, scan-cursor ) );
                newCursor = scan;
            }
        }
        cursor = newCursor;
        packets.add( pi );
    }

    public
    int size() {
        // size() parses everything left; a stack trace is printed when this forces parsing of
        // remaining data, and an error during draining is printed with the count so far returned.
        if( buffer.hasByteAt( cursor ) ) {
            new Exception( "LazyNALPacketListPacketList.size()" ).printStackTrace();
        }
        try {
            while( buffer.hasByteAt( cursor ) ) {
                getNextPacket();
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return packets.size();
    }

    public
    Iterator<PacketInterpreter> iterator() {
        return new LazyPESList.LazyIterator<PacketInterpreter>( this );
    }
    public static
    class State {
        public SequenceParameterSetDecoder sps = null;
        public PictureParameterSetDecoder pps = null;
        public SliceHeaderDecoder sh = null;
        public TimeStamp PTS = null;
        public TimeStamp DTS = null;
        public void parse( SequenceParameterSetDecoder dec ) {
            this.sps = dec;
        }
        public void parse( PictureParameterSetDecoder dec ) {
            this.pps = dec;
        }
        public void parse( SliceHeaderDecoder dec ) {
            this.sh = dec;
        }
        /**
         * PTS and DTS are read from the properties at offset 0 of the unit's decoder buffer; both
         * fields are assigned only after both lookups succeed, so an IOException leaves the
         * previous pair intact.
         */
        public void parse( NALUnit nal ) {
            if( nal instanceof NALUnitDecodable ) {
                NALUnitDecodable nd = (NALUnitDecodable)nal;
                ByteSequence buf = nd.dec.buffer;
                try {
                    TimeStamp newPTS = (TimeStamp)buf.getProperty( 0, "PTS" );
                    TimeStamp newDTS = (TimeStamp)buf.getProperty( 0, "DTS" );
                    PTS = newPTS;
                    DTS = newDTS;
                } catch( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
        public
        boolean incomplete() {
            // True until both an SPS and a PPS have been recorded.
            return sps == null || pps == null;
        }
        public
        boolean CpbDpbDelaysPresentFlag() {
            // True only when the SPS carries VUI parameters with NAL or VCL HRD parameters
            // present.
            return
                sps != null
                    &&
                sps.vuiParameters != null
                    &&
                (sps.vuiParameters.nalHrdParametersPresentFlag
                     ||
                sps.vuiParameters.vclHrdParametersPresentFlag);
        }
        private
        SequenceParameterSetDecoder.HRDParameters eitherHrdParameters(){
            // Prefers the NAL HRD parameters and falls back to the VCL ones; it dereferences
            // sps.vuiParameters, so callers need CpbDpbDelaysPresentFlag() to be true first.
            if(sps.vuiParameters.nalHrdParameters != null) {
                return sps.vuiParameters.nalHrdParameters;
            } else {
                return sps.vuiParameters.vclHrdParameters;
            }
        }
        public
        int cpbRemovalDelayLength() {
            // The stored field holds the length minus one, so a stored 23 yields a 24-bit field.
            return 1 + eitherHrdParameters().cpbRemovalDelayLengthMinus1;
        }
        public
        int dpbOutputDelayLength() {
            return 1 + eitherHrdParameters().dpbOutputDelayLengthMinus1;
        }
        public
        int timeOffsetLength() {
            // 24 bits when the VUI carries no HRD parameters
            return CpbDpbDelaysPresentFlag() ? eitherHrdParameters().timeOffsetLength : 24;
        }

    }

}
