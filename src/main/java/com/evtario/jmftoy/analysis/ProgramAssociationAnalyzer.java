/*
 * Watches PID 0 of a transport stream for program association sections, groups successive
 * compatible PATs into PATStats runs and tells a ProgramDecider about every program PID listed.
 * The scanner calls processTransportPacket for each packet, and every packet first feeds the
 * shared PCRSpanner, whose span later accompanies each run in report. grabAssociation turns a
 * packet's payload into an MPEGPASection only when the section's table id is 0x00.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.decoders.PATCommonDecoder;
import com.evtario.jmftoy.pi.MPEGPASection;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketPayload;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ProgramAssociationAnalyzer implements TransportStreamScanner
{
    /**
     * Receives each PAT entry together with the PAT version and the scanner, so it can register
     * further callbacks.
     */
    private final ProgramDecider programDecider;
    /**
     * One entry per run of compatible PATs, in arrival order; current is the last one.
     */
    ArrayList <PATStats> stats = new ArrayList<PATStats>();
    PATStats current = null;
    PCRSpanner pcrSpanner = new PCRSpanner();
    DiagnosticSink diagSink;

    public ProgramAssociationAnalyzer(ProgramDecider programDecider,
                                      DiagnosticSink diagSink)
    {
        this.programDecider = programDecider;
        this.diagSink = diagSink;
    }

    public void processGarbage(PacketInterpreter p)
    {}

    public void processTransportPacket(MPEGTransportPacket pkt,
                                       ScanTransportPackets scanner)
    {
        // Runs before the PID filter so the PCR span covers packets of all PIDs; failures are
        // printed and do not stop PAT handling.
        try {
            pcrSpanner.checkPCR(pkt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pkt.getPID() != 0) return;

        try {
            MPEGPASection child = ProgramAssociationAnalyzer.grabAssociation(pkt);
            if (child == null) return;
            PASectionDecoder decoder = child.decoder;
            analyzePAT(decoder, pkt.index);
            for (int i=0; i < decoder.getPIDCount(); i++) {
                PASectionDecoder.PATPID pat = decoder.getPID(i);
                programDecider.decideProgram(pat, decoder.getVersionNumber(), scanner);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DecodeException e) {
            e.printStackTrace();
        }
    }

    private void analyzePAT(PASectionDecoder decoder, long packetIndex)
    {
        // A PAT that current does not accept as compatible starts a new PATStats, so a changed
        // table shows up as a separate run in the report.
        if (current == null || !current.compatible(decoder)) {
            current = new PATStats(decoder);
            stats.add(current);
        }
        current.analyze(decoder, packetIndex);
        if (diagSink != null) decoder.checkBadReservedBits(diagSink);
    }

    public static MPEGPASection grabAssociation(MPEGTransportPacket pkt)
        throws IOException, DecodeException
    {
        return grabAssociation(pkt.decoder);
    }

    public static MPEGPASection grabAssociation(MPEGTransportPacketDecoder pkt)
        throws IOException, DecodeException
    {
        // Yields null when the packet has no payload or when the first section byte is not table
        // id 0x00.
        PacketPayload payload = pkt.getPayload(null);
        if (payload == null) return null;
        ByteSequence subBuffer = grabAssociation_(payload.getBuffer());
        if (subBuffer == null) return null;
        return new MPEGPASection( null, subBuffer);
    }

    public static ByteSequence grabAssociation_(ByteSequence buffer)
        throws IOException
    {
        ByteSequence subBuffer = PATCommonDecoder.skipOffset(buffer);
        byte tableID=subBuffer.getByte(0);
        if (tableID!=0x00) {
            subBuffer=null;
        }
        return subBuffer;
    }

    public void transportPostprocess()
    {}

    public void report(PrintWriter pw)
    {
        for (PATStats stat : stats) {
            stat.report(pw,pcrSpanner);
        }
    }
}
