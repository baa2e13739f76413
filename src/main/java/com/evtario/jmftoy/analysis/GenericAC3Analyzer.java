package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.PESScanner;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * Wires every AC3 elementary PID into the transport scan, one chain per PID. The subclass supplies
 * the final AC3PacketScanner through getAC3Scanner.
 */
public abstract class GenericAC3Analyzer extends ProgramElementDecider.Simple {
    protected TreeMap<Integer,PESScanner> pidStreamAssemblers
        = new TreeMap<Integer,PESScanner>();
    
    private TreeMap<Integer,SD> pidStats
        = new TreeMap<Integer,SD>();

    public void decideElementaryStream(ProgramElement elt,
                                       ScanTransportPackets scanner,
                                       int         PCR_PID
                                      ) {
        if (elt.decoder.isAC3()) {
            int pid = elt.decoder.getElementaryPID();
            // A PID that is already wired is skipped, so a repeated program element or a repeated
            // call never adds a second assembler to the scanner.
            if (pidStreamAssemblers.containsKey(pid)) { return; }
            // create a decider which will look at the PES
            // packet streamID, and create an AC3PacketScanner
            // through our subclass
            SD streamDecider
                = new SD();
            pidStats.put (pid, streamDecider);
            
            // make a PESScanner pass the PES packets
            // of this PID to the decider
            PESScanner pidScanner = new PESScanner(pid,streamDecider);
            pidStreamAssemblers.put(pid, pidScanner);
            ElementaryStreamAssembler esa = 
                new ElementaryStreamAssembler(pid);
            esa.addCallback(pidScanner);
            // Packets flow ElementaryStreamAssembler, then PESScanner, then SD, then
            // AC3StreamAssembler, then the subclass scanner.
            scanner.addCallback(esa);
        }
    }

    public               
    Collection<AC3PacketScanner> allStreams() {
        Collection<AC3PacketScanner> rval
            = new ArrayList<AC3PacketScanner>();
        for (SD perPid
                : pidStats.values()) {
            // Scanners come out in ascending PID order, because TreeMap iterates by key, and in
            // creation order within each PID.
            rval.addAll(perPid.allStreams);
        }
        return rval;
    }

    /** Subclass must implement, giving us the ever-so LATE binding
     * to work with that we seem to need.
     */
    public abstract
    AC3PacketScanner getAC3Scanner(int PID,int streamID) ;
    
    public class SD
        extends PESScanner.SimpleStreamDecider {
        ArrayList<AC3PacketScanner> allStreams
            = new ArrayList<AC3PacketScanner>();
        public ElementaryPacketScanner decideStream_
            ( int PID
              , int streamID
              ) {
            // Each call builds a fresh assembler and scanner, and records the scanner in
            // allStreams.
            AC3StreamAssembler essa = new
                AC3StreamAssembler(streamID);
            AC3PacketScanner ess = getAC3Scanner(PID,streamID) ;
            essa.addCallback(ess);
            allStreams.add(ess);
            return essa;
        }
    }
}
