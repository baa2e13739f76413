package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.seeker.PictureHunter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.TreeSet;

/**
 * For one PID, reports every PES header whose PTS is not ahead of the PCR interpolated at that
 * header's byte offset.
 */
public class LatePTSScanner implements TransportStreamScanner {
    final int pid;
    final int PCR_pid;
    final DiagnosticSink diagSink;

    /** Tracks the two most recent PCRs on the PCR PID.
      */
    RollingPCRCalculator pcrGob ;
    
    /** We need to look "two PTS in the future";
      * by the time we (can) detect that a packet is past its PTS,
      * to warn about being late, it's ALREADY too late!
      * Tempting as it may be, the PESPacket's PTS field
      * is only defined when PTS_DTS_flag is in agreement.
      * to maintain that accuracy, we put the minimum information we
      * need to analyse any PESPacket later, into PTSAndOffset instances
      * on this queue.
      */
    LinkedList<PTSAndOffset> queue;
    
    public LatePTSScanner(int pid, int PCR_pid, DiagnosticSink diagSink) {
        this.pid = pid;
        this.PCR_pid = PCR_pid;
        this.diagSink = diagSink;
        queue = new LinkedList<PTSAndOffset>();
        pcrGob = new RollingPCRCalculator(PCR_pid);
    }
    
    public void processGarbage(PacketInterpreter p) {
    }
    
    public void processTransportPacket(MPEGTransportPacket pkt
                                       , ScanTransportPackets scanner) {
        // PCR tracking runs before the PID filter, because the PCR PID may differ from pid.
        pcrGob.processTransportPacket(pkt);
        if (pid != pkt.getPID()) return;
        if (!pkt.decoder.hasPayload()) return;
        // Only a packet that starts a PES unit carries the PES header with the PTS.
        if (!pkt.decoder.getPayloadUnitStartIndicator()) return;
        try {
            ByteSequence payload = pkt.decoder.getPayloadBuffer();
            ElementaryPacketDecoder dec = new ElementaryPacketDecoder(payload,true);
            if (!dec.hasPTS()) return;
            queue.add
                ( new PTSAndOffset
                  ( dec.getPTSOffset(),
                    dec.getPTS(),
                    pkt.index 
                    )
                  );
            // Judges every queued entry that the current PCR pair now covers.
            processQueue(false);
        } catch (Exception x) {
            // Any decode failure is printed, and the packet is skipped.
            x.printStackTrace();
        }
    }

    public void transportPostprocess() {
        // At the end of the stream, the remaining entries are judged against the last two PCRs,
        // extrapolating past the later one.
        processQueue(true);
    }
    
    public void processQueue(boolean extrapolate) {
        while (!queue.isEmpty()) {
            // The head blocks the queue, so later entries wait behind it even if they are already
            // covered.
            PTSAndOffset x = queue.getFirst();

            // If we're at EOF, empty the queue once two PCRs are known;
            // otherwise, wait patiently for the PCR;
            // we'll catch up to it, sooner or later.
            if (pcrGob.offsetBefore == null
                || (!extrapolate && !pcrGob.inOrBefore(x.offset))) {
                break;
            }
           
            // The PCR is linear in offset. For example, PCRs of 100 at offset 1000 and 120 at
            // offset 3000 give 110 at offset 2000.
            TimeStamp.F pcrOfPTS = pcrGob.interpolate(x.offset);
            // Equality counts as late, so the PTS must be strictly ahead of the PCR.
            if (pcrOfPTS.ge(x.PTS)) {
                double delta = pcrOfPTS.minus(x.PTS);
                diagSink.diagnostic
                    (
                     new DiagnosticSink.ErrorDiagnostic
                        ( "PID " + pid + " PTS <= PCR" ,
                           x.PTS + " = " 
                          + pcrOfPTS
                          + " - "
                          + delta,
                          x.packetNumber
                          )
                     
                    );
            }
            // clean up
            queue.removeFirst();
        }
    }

     /** Store enough information about a PES header,
       * to compare its PTS against a PCR interpolated
       * at its offset.
       * NB this class is not time-dependent, since
       * its only state is recorded at construction.
       */
    public static class PTSAndOffset {
        /** the PTS of the PES packet
          */
        TimeStamp PTS;
        /** offset of the PTS field
          */
        long offset;

        /** transport packet number, for diagnostics
          */
        public Long packetNumber;

        public PTSAndOffset(long offset, TimeStamp PTS, long packetNumber) {
            this.offset = offset;
            this.PTS = PTS;
            this.packetNumber = packetNumber;
        }
    }


    /** Keeps the two most recent PCR samples on the PCR PID,
      * for interpolating a PCR value at a given offset.
      */
    public static class RollingPCRCalculator {
        public final int PCR_pid;
        // using non-primitive types
        // to indicate which offsets are defined,
        // so we can test for null
        // rather than some arbitrary integer.
        Long offsetBefore = null, offsetAfter = null;
        TimeStamp.F pcrBefore = null, pcrAfter = null;
        public RollingPCRCalculator(int PCR_pid) {
            this.PCR_pid = PCR_pid;
        }
        /**
          * Can we use the current tracker for
          * linear interpolation?
          */
        boolean inOrBefore(long offset) {
            // This is true once two PCRs have been seen, because offsetBefore is only ever copied
            // from offsetAfter. Offsets before offsetBefore also pass, and they extrapolate
            // backwards.
            return offsetBefore != null
                    &&  offset <= offsetAfter;                
        }
        /** Interpolate a plausible PCR value for that
          * offset.  There is no checking done for whether
          * we should even DO this.  In particular,
          * when asked to interpolate, it is assumed
          * inOrBefore(offset) brings "true"
          */   
        TimeStamp.F interpolate(long offset) {
            double pcrSpan = pcrAfter.minus_(pcrBefore).asDouble();
            // The value is negative before offsetBefore and larger than offsetSpan after
            // offsetAfter. Either case extrapolates along the same line.
            double dO = (offset-offsetBefore);
            double offsetSpan = (offsetAfter-offsetBefore);
            return pcrBefore.plus(pcrSpan * dO / offsetSpan );
        }
        
        public void processTransportPacket(MPEGTransportPacket pkt){
            if (PCR_pid != pkt.getPID()) {
                return;
            }
            if (!pkt.decoder.hasAdaptation()) return;
            try {
                TransportPacketAdaptationDecoder adaptation 
                    = pkt.decoder.getAdaptation();
                
                if (!adaptation.getPCRFlag()) return;
                // Shifts the pair along, so after the first PCR only the "after" sample is set.
                offsetBefore = offsetAfter;
                pcrBefore = pcrAfter;
                offsetAfter = adaptation.getTruePCROffset();
                pcrAfter = adaptation.getProgramClockReference();
                
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Takes the stream file as argv[0]. It adds one LatePTSScanner for each PES element of the
     * first PMT found, and all of them share the PMT's PCR PID and one sink.
     */
    public static void main(String[] argv)
    throws IOException
    {
        FileByteSequence fbs = new FileByteSequence
            ( new RandomAccessFile(argv[0],"r")
              , argv[0]
              ) ;
        TransportPacketList tpl = 
            new TransportPacketList(null, fbs);    
        DiagnosticSink sink = DiagnosticsPanel.jigger("late PTS scanner");
        MPEGProgramMapTable pmt
            = PictureHunter.findPMT(tpl,1000000) ;
        ScanTransportPackets scanner
            = new ScanTransportPackets(tpl, true);
        
        TreeSet<PacketInterpreter> all = new TreeSet<PacketInterpreter>();
        for (PacketInterpreter pi : pmt.streamInfo) {
            if (pi instanceof ProgramElement) {
                ProgramElement elt = (ProgramElement) pi;
                if (elt.decoder.isPES()) {
                    int otherPid = elt.decoder.getElementaryPID() ;
                    // Each scanner tracks PCRs on its own, so the PCR PID is parsed once per
                    // element.
                    scanner.addCallback
                        (new LatePTSScanner(otherPid,pmt.decoder.getPCRPID()
                                            , sink));
                }
            }
        }
        
        long start = System.currentTimeMillis() ;
        scanner.run();
        long elapsed = System.currentTimeMillis() - start;
        System.out.println(Util.elapsedTimeReport(tpl,elapsed));
        System.out.println("imperfection bytes : " 
                           + tpl.getLastImperfection());
        // This closing warning marks in the sink that the scan has finished.
        sink.diagnostic
            (
             new DiagnosticSink.WarningDiagnostic
                   ( "analysis complete", 
                     null
                     )
             ) ;                        
    }
}
