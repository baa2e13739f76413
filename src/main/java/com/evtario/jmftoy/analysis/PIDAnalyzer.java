/*
 * Collects PCR timing statistics for one PID and reports them as text or as diagnostics. Each PCR
 * adaptation field on the PID updates a PCRSpanner, a least-squares fit of PCR against byte
 * offset, a list of offset and PCR pairs, and the min and max byte gaps between PCRs.
 * transportPostprocess finishes the fit. report and reportVOD use its slope to turn byte gaps into
 * seconds and check the 100 ms PCR spacing and the first PCR's discontinuity flag, and report also
 * computes the average jitter.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;

// collects PCR statistics for a single PID

public class PIDAnalyzer implements TransportStreamScanner
{
    final public int pid;

    protected PCRSpanner pcrSpanner = new PCRSpanner();    
        
    protected LeastSquaresFit lsf = new LeastSquaresFit();
    
    protected ArrayList<PCRGob> pcrs = new ArrayList<PCRGob>();
    
    /**
     * Packet numbers of adaptation fields that set random_access_indicator without carrying a PCR.
     */
    protected ArrayList<Long> randomAccessWithoutPCR;

    MinMaxInterval pcrInterval = new MinMaxInterval();
    /**
     * Packet numbers where the smallest and largest byte gaps between PCRs were first reached.
     */
    long pktNumAtMinSpacing, pktNumAtMaxSpacing;
    
    boolean firstPCRHasDiscontinuity = false;
    
    public PIDAnalyzer(int pid)
    {
        super();
        this.pid = pid;
        randomAccessWithoutPCR = new ArrayList<Long>();
    }

    public void processGarbage(PacketInterpreter p) {}
    
    public void processTransportPacket(MPEGTransportPacket pkt, ScanTransportPackets scanner)
    {
        if( pkt.getPID() != this.pid )
            return;
        
        try {
            TransportPacketAdaptationDecoder adaptation = 
                pkt.decoder.getAdaptation();
            if( adaptation != null ) {
                pcrSpanner.processAdaptation(adaptation);
                processAdaptation(adaptation, pkt.index);
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }

    private void processAdaptation(
            TransportPacketAdaptationDecoder adaptation,
            long pktNum)
    {
        if( randomAccessWithoutPCR != null && adaptation.getRandomAccessIndicator()
                                           && !adaptation.getPCRFlag() ) {
            randomAccessWithoutPCR.add(pktNum);
        }
        
        if( !adaptation.getPCRFlag() )
            return;

        long truePCROffset = adaptation.getTruePCROffset();
        PCRGob g =  new PCRGob(
                truePCROffset,
                adaptation.getProgramClockReference());

        // Only the first PCR's discontinuity_indicator is kept, for the warnings in report and
        // reportVOD.
        if( pcrs.size() < 1 ) {
            firstPCRHasDiscontinuity = adaptation.getDiscontinuityIndicator();
        }
        
        pcrs.add( g );
        lsf.add( g.byteOffset, g.PCR );
        
        // Both tests run before note, because note moves last to this offset. Until a gap is
        // recorded, both tests return true, so after the second PCR both packet numbers point to
        // it. Later PCRs replace them only with strictly smaller or larger gaps.
        if( pcrInterval.willBeNewMax(truePCROffset) )
            pktNumAtMaxSpacing = pktNum;
        if( pcrInterval.willBeNewMin(truePCROffset) )
            pktNumAtMinSpacing = pktNum;
        pcrInterval.note(truePCROffset);
    }
    
    public void transportPostprocess() {
        lsf.finish();
    }
    
    public void report(PrintWriter pw, boolean isPCRPID) {
        if( isPCRPID ) {
            if( !randomAccessWithoutPCR.isEmpty() ) {
                pw.println("packet with random_access_indicator in a PCR PID must have a PCR:");
                for( Long pktNum: randomAccessWithoutPCR ) {
                    pw.println("packet #" + pktNum);
                }
                pw.println();
            }
        }

        // 0.72 is 8 × 90000 / 1e6, the factor PCRSpanner.mBitsPerSecond applies to bytes per PCR
        // tick; dividing it by the slope of PCR against offset gives megabits per second.
        double MBPS = .72 / lsf.slope;

        if( lsf.intercept == null )
            lsf.finish();
        
        pw.println(pcrInterval.count + " PCRs in this PID");
        // With a single PCR there is no gap, so only the count is printed.
        if( pcrInterval.count > 1 ) {
            pw.println(byteTimeReport("average", pcrInterval.averageInterval(), MBPS));
            if( pcrInterval.count > 2 ) {
                pw.println(byteTimeReport("smallest", pcrInterval.interval.min, MBPS)
                        + " at #" + pktNumAtMinSpacing);
                pw.println(byteTimeReport("largest",  pcrInterval.interval.max, MBPS)
                        + " at #" + pktNumAtMaxSpacing);
            }
            
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(3);

            if( pcrInterval.count > 2 ) {
                double jitterSum = 0.;
                for( PCRGob g : pcrs ) {
                    // Jitter is each PCR's distance from the fitted line at its byte offset,
                    // averaged as an absolute value; an average of 9 ticks is 9 / 90000 s, or
                    // 100000 nanoseconds.
                    double jitter = g.PCR.minus(lsf.interpolateRhino(g.byteOffset));
                    jitterSum += Math.abs(jitter);
                }
                double avgJitter = jitterSum / pcrs.size();
            
                double nanoseconds = avgJitter / 90000. * 1000000000;
                pw.println("average jitter : " + nf.format(nanoseconds) + " nanoseconds");
            }
            
            // The largest byte gap is converted to seconds at the fitted rate and compared with
            // the 100 ms limit.
            double maxSec = Util.seconds((double) pcrInterval.interval.max, MBPS);
            if( maxSec > .1 ) {
                 pw.println("Warning: PCRs must appear every 100ms.  "
                         + "Found an interval of " + nf.format(maxSec*1000) + "ms");
            }
            
            if( !firstPCRHasDiscontinuity ) {
                pw.println("Warning: adaptation field containing first PCR in PID " + pid +
                        " must have discontinuity_indicator set to true");
             }
        }
    }

    /**
     * Repeats the spacing and discontinuity checks as diagnostics; a missing PCR is reported, and
     * the first PCR's flag is checked, only when needPCR is set.
     */
    public void reportVOD(DiagnosticSink pw, boolean needPCR) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(3);

        if( pcrInterval.count > 1 ) {
            double MBPS = .72 / lsf.slope;
            double maxSec = Util.seconds((double) pcrInterval.interval.max, MBPS);
            if( maxSec > .1 ) {
                 pw.diagnostic(new DiagnosticSink.ErrorDiagnostic("Warning: PCRs must appear every 100ms",
                         "Found an interval of " + nf.format(maxSec*1000)
                         + "ms", null));
            }
        }
        
        if( needPCR ) {
            if( this.pcrs.size() < 1 ) {
                pw.diagnostic(new DiagnosticSink.ErrorDiagnostic("I expected to find PCRs in PID " + pid, null));

            } else if( !firstPCRHasDiscontinuity ) {
                pw.diagnostic(new DiagnosticSink.ErrorDiagnostic("Warning: adaptation field containing first PCR in PID " + pid +
                        " must have discontinuity_indicator set to true", null));
            }
        }
    }
    
    private static String byteTimeReport(String adjective, double interval,
            double MBPS) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(3);
        String msg = adjective + " interval between PCRs: " +
                nf.format(interval) + " bytes = " +
                nf.format(Util.seconds(interval, MBPS)) +
                " seconds";
        return msg;
    }
}
