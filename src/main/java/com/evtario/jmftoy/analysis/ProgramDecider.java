/*
 * Turns PAT entries into ProgramMapAnalyzer callbacks, creating at most one per PMT PID so
 * repeated PATs do not register duplicates. Each analyzer gets the shared MultiPidReport, element
 * decider and diagnostic sink.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.util.TreeMap;

public class ProgramDecider
{
    private TreeMap<Integer,ProgramMapAnalyzer> pids =
        new TreeMap<Integer,ProgramMapAnalyzer>();  // PMT pid => analyzer
    protected MultiPidReport mpr;
    protected ProgramElementDecider peDecider;
    DiagnosticSink diagSink;

    public ProgramDecider(MultiPidReport mpr,
                          ProgramElementDecider peDecider,
                          DiagnosticSink diagSink)
    {
        this.mpr = mpr;
        this.peDecider = peDecider;
        this.diagSink = diagSink;
    }

    public void decideProgram(PASectionDecoder.PATPID pat, int patVersion, ScanTransportPackets scanner)
    {
        int pmtPID = pat.getPID();
        // The program number is written on every call, even for a PID already seen.
        if (mpr != null)
            mpr.get(pmtPID).PMTforProgram = pat.getProgramNumber();
        if (!pids.containsKey(pmtPID)) {
            // The analyzer keeps the PAT version of the first PAT that named this PID.
            ProgramMapAnalyzer newScanner = pma(pmtPID, patVersion);
            scanner.addCallback(newScanner);
            pids.put(pmtPID, newScanner);
        }
    }

    /**
     * Factory hook; a subclass can override it to register a different analyzer.
     */
    protected ProgramMapAnalyzer pma(int pmtPID, int patVersion)
    {
        return new ProgramMapAnalyzer(pmtPID, mpr, this.peDecider,
                                      patVersion, diagSink);
    }
}
