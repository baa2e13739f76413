/*
 * Scans the first 100000 transport packets of a file, follows the program association into each
 * elementary stream, and records the greatest DTS and the greatest PTS seen for each PID and PES
 * stream ID. The ProgramDecider hands each program element to decideElementaryStream, which chains
 * one ElementaryStreamAssembler per PID into a PerPID; PerPID in turn splits packets by stream ID
 * into PerStream records. After the scan, main prints each stream's last timestamps. It then
 * merges every PID's Spread into one range and prints, in seconds of the 90 kHz clock, the gap
 * between the earliest and latest final timestamps.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.ElementaryPacketScanner;
import com.evtario.jmftoy.analysis.ElementaryStreamAssembler;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.analysis.ProgramElementDecider;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public
class LastDTS extends ProgramElementDecider.Simple
{
    /**
     * Keyed by elementary PID, so the report comes out in ascending PID order; a PID's presence
     * here also marks that its assembler is already registered.
     */
    private TreeMap<Integer,PerPID> pidStreamAssemblers = new TreeMap<Integer,PerPID>();

    @Override
    public void decideElementaryStream( ProgramElement elt
                                      , ScanTransportPackets scanner
                                      , int PCR_PID ) {
        int pid = elt.decoder.getElementaryPID();
        // A PID that is already registered is skipped, so repeated calls for the same elementary
        // PID never add a second assembler to the scanner and never count its packets twice.
        if( !pidStreamAssemblers.containsKey( pid ) ) {
            PerPID pidScanner = new PerPID( pid );
            pidStreamAssemblers.put( pid, pidScanner );
            ElementaryStreamAssembler esa = new ElementaryStreamAssembler( pid );
            esa.addCallback( pidScanner );
            scanner.addCallback( esa );
        }
    }

    public Collection<PerPID> allStreams() {
        return pidStreamAssemblers.values();
    }

    public static
    void main( String[] argv ) throws IOException {
        RandomAccessFile f = new RandomAccessFile( argv[0], "r" );
        FileByteSequence buffer = new FileByteSequence( f, argv[0] );
        List packets = new TransportPacketList(null,buffer);
        // Caps the scan at the first 100000 packets; the elapsed-time report below is computed
        // over this capped list.
        if( packets.size() > 100000 ) {
            packets = packets.subList( 0, 100000 );
        }
        ScanTransportPackets scanner = new ScanTransportPackets( packets );
        LastDTS x = new LastDTS();
        // LastDTS is handed to the ProgramDecider so that decideElementaryStream can add per-PID
        // assemblers to this same scanner.
        scanner.addCallback( new ProgramAssociationAnalyzer( new ProgramDecider( null, x, null ), null ) );
        Util.Timer timer = new Util.Timer();
        scanner.run();
        long elapsed = timer.elapsed();
        System.out.println( Util.elapsedTimeReport( packets, elapsed ) );
        PrintWriter pw = new PrintWriter( System.out );
        Spread spread = new Spread();
        for( PerPID perPID : x.allStreams() ) {
            perPID.report( pw );
            // PIDs whose spread() is null, because they received no PES packets, are ignored by
            // Spread.check.
            spread.check( perPID.spread() );
        }
        // seconds() needs at least one timestamp to have been recorded across all streams, since
        // it dereferences first and last.
        System.out.println( "spread = " + spread.seconds() );
        pw.close();
    }

    private static
    class PerStream {
        int PID;
        int streamID;
        TimeStamp PTS, DTS;
        PerStream( int PID, int streamID ) {
            this.PID = PID;
            this.streamID = streamID;
        }
        public
        void check( PESPacket pkt ) throws DecodeException {
            if( pkt.decoder.hasDTS() ) {
                TimeStamp dts = pkt.decoder.getDTS();
                // The first timestamp seeds the field, and later ones replace it only when
                // strictly greater, so an equal value keeps the earlier object.
                if( null == DTS || dts.gt( DTS ) ) {
                    DTS = dts;
                }
            }
            if( pkt.decoder.hasPTS() ) {
                TimeStamp pts = pkt.decoder.getPTS();
                if( null == PTS || pts.gt( PTS ) ) {
                    PTS = pts;
                }
            }
        }

        public
        void report( PrintWriter pw ) {
            pw.print( "stream " + streamID + ": " );
            StringBuffer result = new StringBuffer();
            if( null != DTS ) {
                result.append( "DTS=" + DTS + " " );
            }
            if( null != PTS ) {
                result.append( "PTS=" + PTS + " " );
            }
            // With neither timestamp known the line reads "no PTS or DTS"; otherwise "last " is
            // prefixed, giving e.g. "stream 224: last DTS=… PTS=…".
            if( result.length() == 0 ) {
                result.append( "no PTS or DTS" );
            } else {
                result.insert( 0, "last " );
            }
            pw.println( result );
        }

        public
        TimeStamp last() {
            if( null == PTS ) {
                return DTS;
            } else if( DTS != null && !PTS.gt( DTS ) ){
                return DTS;
            } else {
                return PTS;
            }
        }
    }

    private static
    class PerPID implements ElementaryPacketScanner {
        int PID;
        TreeMap<Integer,PerStream> perStream = new TreeMap<Integer,PerStream>();
        PerPID( int PID ) {
            this.PID = PID;
        }

        public void preprocess() {
        }
        public
        void processElementaryPacket( PESPacket pkt ) {
            int streamID = pkt.getStreamID();
            // A PerStream is created the first time a stream ID appears on this PID.
            PerStream x = perStream.get( streamID );
            if( x == null ) {
                x = new PerStream( PID, streamID );
                perStream.put( streamID, x );
            }
            try {
                x.check( pkt );
            } catch( DecodeException e ) {
                e.printStackTrace();
            }
        }

        public void processElementaryGarbage( PacketInterpreter.Numbered pkt ) {
        }

        public void postprocess() {
        }

        public
        void report( PrintWriter pw ) {
            pw.println( " === PID " + PID + " ===" );
            for( PerStream ps : perStream.values() ) {
                ps.report( pw );
            }
        }

        public
        Spread spread() {
            if( perStream.isEmpty() ) {
                return null;
            }
            Spread rval = new Spread();
            for( PerStream ps : perStream.values() ) {
                rval.check( ps.last() );
            }
            return rval;
        }
    }

    public static
    class Spread {
        public TimeStamp first;
        public TimeStamp last;

        public
        void check( TimeStamp x ) {
            if( x == null ) {
                return;
            }
            if( first == null ) {
                last = x;
                first = x;
            } else {
                if( x.lt( first ) ) {
                    first = x;
                }
                if( x.gt( last ) ) {
                    last = x;
                }
            }
        }

        public
        void check( Spread sp ) {
            if( sp == null || sp.first == null ) {
                return;
            }
            if( first == null ) {
                first = sp.first;
                last  = sp.last;
            } else {
                if( first.gt( sp.first ) ) {
                    first = sp.first;
                }
                if( last.lt( sp.last ) ) {
                    last = sp.last;
                }
            }
        }

        public double seconds() {
            // Converts the difference from 90 kHz ticks to seconds, e.g. 180000 ticks gives 2.0.
            return last.minus(first) / 90e3;
        }
    }
}
