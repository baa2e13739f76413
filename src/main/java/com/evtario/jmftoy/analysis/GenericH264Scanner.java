package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.H264PacketScanner;
import com.evtario.jmftoy.H264StreamAssembler;
import com.evtario.jmftoy.PESScanner;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * The H264 counterpart of GenericAC3Analyzer. R lets allStreams return the subclass's own scanner
 * type without casts.
 */
public abstract
class GenericH264Scanner<R extends H264PacketScanner>
extends ProgramElementDecider.Simple {

    private TreeMap<Integer,PESScanner> pidStreamAssemblers
        = new TreeMap<Integer,PESScanner>();
    
    protected TreeMap<Integer,VideoStreamPicker> pidStats
        = new TreeMap<Integer,VideoStreamPicker>();

    public GenericH264Scanner() {
    }
    /** 
     * Creates a scanner for an H264 Elementary Stream only,
     * not attempting to look at an entire TransportStream.
     */
    public GenericH264Scanner(ElementaryStreamProcessor esp) {
        // Everything is keyed under 0 so that allStreams works unchanged. A later
        // decideElementaryStream for an H264 element on PID 0 would then be skipped as already
        // wired.
        Integer PID = 0; // we do NOT care what PID it is!
        VideoStreamPicker streamDecider
            = new VideoStreamPicker();
        pidStats.put (PID, streamDecider);
        
        // make a PESScanner pass the PES packets
        // to the decider
        PESScanner pidScanner = new PESScanner(0,streamDecider);
        pidStreamAssemblers.put(PID, pidScanner);
        // The ElementaryStreamProcessor feeds the PESScanner directly, and no transport scanner is
        // involved.
        esp.addCallback(pidScanner);
    }

    public void decideElementaryStream
        ( ProgramElement elt
          , ScanTransportPackets scanner
          , int         PCR_PID
          ) {
        if (elt.decoder.isH264()) {
            int pid = elt.decoder.getElementaryPID();
            // A PID that is already wired is skipped, so no second assembler is attached to the
            // scanner.
            if (pidStreamAssemblers.containsKey(pid)) { return; }
            // create a decider which will look at the PES
            // packet streamID, and create an H264PacketScanner
            // through our subclass
            VideoStreamPicker streamDecider
                = new VideoStreamPicker();
            pidStats.put (pid, streamDecider);
            
            // make a PESScanner pass the PES packets
            // of this PID to the decider
            PESScanner pidScanner = new PESScanner(pid,streamDecider);
            pidStreamAssemblers.put(pid, pidScanner);
            ElementaryStreamAssembler esa = 
                new ElementaryStreamAssembler(pid);
            esa.addCallback(pidScanner);
            // Packets flow ElementaryStreamAssembler, then PESScanner, then VideoStreamPicker,
            // then H264StreamAssembler, then the subclass scanner.
            scanner.addCallback(esa);
        }
    }

    /** Subclass must implement, giving us 
     * the ever-so LATE binding.
     */
    public abstract
    R makeH264PacketScanner(int PID,int streamID) ;

    public               
    Collection<R> allStreams() {
        Collection<R> rval
            = new ArrayList<R>();
        for (VideoStreamPicker perPid
                : pidStats.values()) {
            // Scanners come out in ascending PID order, because TreeMap iterates by key.
            rval.addAll(perPid.allStreams);
        }
        return rval;
    }

    public class VideoStreamPicker
        extends PESScanner.SimpleStreamDecider {
        /**
         * Holds every scanner made for this PID, in creation order.
         */
        public Collection<R> allStreams
            = new ArrayList<R>();
        
        public ElementaryPacketScanner decideStream_ 
            ( int PID
              , int streamID
              ) {
            H264StreamAssembler essa = new
                H264StreamAssembler(streamID);
            R ess = makeH264PacketScanner
                ( PID
                  , streamID
                  ) ;
            essa.addCallback(ess);
            allStreams.add(ess);
            return essa;
        }
    }
}
