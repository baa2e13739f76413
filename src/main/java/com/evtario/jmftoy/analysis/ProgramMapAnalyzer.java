/*
 * Follows one PMT PID through a transport stream. For each packet on that PID it extracts the
 * program map section, groups compatible tables into PMTStats runs, and records PCR, stream type
 * and program numbers in an optional MultiPidReport. It then walks the table's elementary streams
 * through a ProgramElementDecider, which may add callbacks to the scanner. Every packet also feeds
 * its own PCRSpanner, and report prints each run with that span.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketPayload;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/** A ProgramMapAnalyzer keeps track of program map tables
    received over the duration of a transport stream */
public class ProgramMapAnalyzer implements TransportStreamScanner
{
    /**
     * PID whose packets carry this program's PMT; all other packets only feed the PCR span.
     */
    public final int pid;   // our PMT PID
    public final int patVersion;
    private MultiPidReport mpr;
    private final ProgramElementDecider peDecider;
    PCRSpanner pcrSpanner = new PCRSpanner();
    ArrayList <PMTStats> stats = new ArrayList<PMTStats>();
    /**
     * Last run in stats; replaced when a table is not compatible with it.
     */
    PMTStats current = null;
    DiagnosticSink diagSink;

    public ProgramMapAnalyzer(int pid, MultiPidReport mpr,
                              ProgramElementDecider peDecider,
                              int patVersion,
                              DiagnosticSink diagSink)
    {
        this.peDecider = peDecider;
        this.pid = pid;
        this.mpr = mpr;
        this.patVersion = patVersion; // PAT which mapped us to this
                                      // PMT
        this.diagSink = diagSink;
        // Registers itself as the analyzer in the report entry for its PID.
        if (mpr != null) mpr.get(pid).pmAnalyzer = this;
    }

    public static MPEGProgramMapTable getProgramMap(MPEGTransportPacket pkt)
        throws IOException, DecodeException
    {
        return getProgramMap(pkt.decoder);
    }

    public static MPEGProgramMapTable getProgramMap(MPEGTransportPacketDecoder pkt)
        throws IOException, DecodeException
    {
        if (!pkt.hasPayload()) return null;
        PacketPayload payload = pkt.getPayload(null);
        ByteSequence subBuffer = getProgramMap(payload.getBuffer());
        if (subBuffer == null) return null;
        return new MPEGProgramMapTable(null, subBuffer);
    }

    public static ByteSequence getProgramMap(ByteSequence buffer)
        throws IOException
    {
        // Byte 0 is the pointer field and the section starts pointerField+1 bytes in, so a pointer
        // of 0 puts the table id at offset 1; any table id other than 0x02 yields null.
        int pointerField=buffer.getUnsignedByte(0);
        ByteSequence subBuffer = new ShiftedSequence(buffer, pointerField+1);
        byte tableID=buffer.getByte(pointerField+1);
        if (tableID!=0x02) {
            subBuffer=null;
        }
        return subBuffer;
    }

    public void processGarbage(PacketInterpreter p) {}

    public void processTransportPacket(MPEGTransportPacket pkt,
                                       ScanTransportPackets scanner)
    {
        try {
            pcrSpanner.checkPCR(pkt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pid != pkt.getPID()) return;

        try {
            MPEGProgramMapTable child = getProgramMap(pkt);
            // The warning also fires when a payload exists but its table id is not 0x02, since
            // getProgramMap returns null in both cases.
            if (child == null) {
                if (diagSink != null)
                    diagSink.diagnostic(new DiagnosticSink.WarningDiagnostic("missing payload where PMT was expected",
                                                              Long.valueOf(pkt.index)));
                return;
            }
            analyzePMT(child.decoder, pkt.index);
            runDecider(child, scanner);
        } catch (Exception e) {
            // Errors from decoding, statistics or the decider go to the sink as error diagnostics
            // tied to the packet index, or are printed when no sink is set.
            if (diagSink != null)
                diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic(e, Long.valueOf(pkt.getIndex())));
            else
                e.printStackTrace();
        }
    }

    private void analyzePMT(ProgramMapTableDecoder decoder, long packetIndex)
    {
        if (current == null || !current.compatible(decoder)) {
            current = new PMTStats(pid, decoder, patVersion);
            stats.add(current);
        }
        current.analyze(decoder, packetIndex);
        // The entry keyed by the PCR PID, not the PMT PID, gets this program number.
        if (mpr != null) {
            mpr.get(decoder.getPCRPID()).PCRforProgram = decoder.getProgramNumber();
        }
        if (diagSink != null) {
            decoder.checkBadReservedBits(diagSink);
        }
    }

    /**
     * Runs for every PMT packet, repeated identical tables included, so the decider sees each
     * element once per received table; entries of streamInfo that are not ProgramElements are
     * skipped.
     */
    protected void runDecider(MPEGProgramMapTable child,
                              ScanTransportPackets scanner)
    {
        peDecider.startDecidingElementaryStreams();
        for (PacketInterpreter pi : child.streamInfo) {
            if (pi instanceof ProgramElement) {
                ProgramElement elt = (ProgramElement) pi;
                peDecider.decideElementaryStream(elt, scanner,
                                                 child.decoder.getPCRPID());

                if (mpr != null) {
                    int elementPID = elt.decoder.getElementaryPID();
                    PidReport pidReport = mpr.get(elementPID);
                    pidReport.streamType = elt.decoder.getStreamType();
                    pidReport.program = child.decoder.getProgramNumber();
                }
            }
        }
        peDecider.stopDecidingElementaryStreams();
    }

    public void transportPostprocess()
    {
    }

    public void report(PrintWriter pw)
    {
        for (PMTStats stat : stats) {
            stat.report(pw, pcrSpanner);
        }
    }

}
