/*
 * Estimates the bit rate of a video PID by counting its payload bytes while the PCR on a PCR PID
 * advances, and classifies a file as constant or variable bit rate. measure finds the PCR and
 * video PIDs, then measurePid feeds packets to parseOnePacket until pcrTimeSpan covers the wanted
 * seconds, and bitRateSoFar divides payload bits by that span. sampleVideoBitRate repeats this at
 * evenly spread, packet-aligned offsets, and isConstantBitRate compares the rates.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.seeker.PictureHunter;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MeasureVideoBitRate {
    /**
     * Both stay null until a PCR arrives on PCRPID; firstPCR is set once, and latestPCR is set on
     * every PCR.
     */
    TimeStamp.F firstPCR = null;
    TimeStamp.F latestPCR = null;
    long firstPCROffset, latestPCROffset;
    
    Integer targetPID;
    Integer PCRPID;
    
    /**
     * Target-PID payload is counted only from the first PCR on, so the bytes match the measured
     * span.
     */
    private long payloadBytes = 0;
    
    public MeasureVideoBitRate(Integer PCRPID, Integer targetPID) {
        super();
        this.PCRPID = PCRPID;
        this.targetPID = targetPID;
    }
    
    /** stop looking when pcrTimeSpan() reaches the given number of seconds
     */
    public static <T extends PacketInterpreter> double
    	measure( Iterable<T> packets, int seconds )
    throws IOException {
        int pcrpid = PictureHunter.findPCRPID(packets, 1000000);
        int pid = PictureHunter.findVideoPID(packets, 1000000);
    	return measurePid(packets, pid, seconds, pcrpid);
    }
    
    public static double measurePid( Iterable packets, int pid, int seconds, int pcrpid )
    throws IOException {
    	MeasureVideoBitRate m = new MeasureVideoBitRate(pcrpid, pid);
    	// Items that are neither transport packets nor their decoders are skipped; a
    	// DecodeException is printed and the loop goes on with the next item.
    	for( Object o : packets ) {
    		try {
				MPEGTransportPacketDecoder pkt;
				if( o instanceof MPEGTransportPacket ) {
					MPEGTransportPacket p = (MPEGTransportPacket) o;
					pkt = p.decoder;
				}
				else if( o instanceof MPEGTransportPacketDecoder )
					pkt = (MPEGTransportPacketDecoder) o;
				else
					continue;

	    		m.parseOnePacket(pkt);
				
	    		// The span is in 90 kHz PCR ticks, so a request for 5 seconds stops once the span
	    		// reaches 450000.
	    		if( m.pcrTimeSpan() >= seconds*90000. )
	    			break;
			} catch (DecodeException e) {
				e.printStackTrace();
			}
    	}
    	return m.bitRateSoFar();
    }

    private double bitRateSoFar() {
        long vbits = payloadBytes * 8;
        
        // With no PCR or only one, seconds is 0, and the double division gives infinity, or NaN
        // when no bytes were counted.
        double seconds = pcrTimeSpan() / 90000.;
        
        return vbits / seconds;
    }
    
    public double pcrTimeSpan() {
        if( null == firstPCR ) return 0;
        
        return latestPCR.minus(firstPCR);
    }
    
    public void parseOnePacket(MPEGTransportPacketDecoder pkt)
        throws IOException, DecodeException {
       
        if( PCRPID == pkt.getPID() && pkt.hasAdaptation() ) {
            TransportPacketAdaptationDecoder   adaptation = pkt.getAdaptation();
            if( adaptation.getPCRFlag() ) {
                latestPCR = adaptation.getProgramClockReference();
                latestPCROffset = adaptation.getTruePCROffset();
                
                if( firstPCR == null ) {
                    firstPCR = latestPCR;
                    firstPCROffset = latestPCROffset;
                }
            }
        }
        
        if( null == firstPCR )
            return;
        
        if( targetPID==pkt.getPID() && pkt.hasPayload() ) {
            payloadBytes += pkt.getPayloadBuffer().getLength();
        }
    }
    
    public static double[] sampleVideoBitRate(FileByteSequence fbs, int n)
    throws IOException
    {      
        double rates[] = new double[n];
        long len = fbs.getLength();
        long q = len / (n+2);
        
        for( int i=0; i<n; i++ ) {
            // With a 1,200,000-byte file and n = 10, q is 100000, so samples start near 50000,
            // 150000, ... 950000. An offset of 50000 rounds up to 188 × 266 = 50008, and an offset
            // of 0 becomes 188, since (0 - 1) / 188 is 0 in Java.
            long off = q/2 + i*q;

            // round up so the sample starts on a transport packet boundary
            off = 188*(1+(off-1)/188);
            ByteSequence sub = new com.evtario.jmftoy.ShiftedSequence(fbs, off);
            
            // Each sample measures five seconds of PCR time, and the PIDs are found afresh within
            // that sample.
            rates[i] = MeasureVideoBitRate.measure( new TransportPacketList(null, sub), 5 );
        }
        
        return rates;
    }
    
    public static void main(String argv[])
    throws IOException
    {
        String fname = argv[0];

        RandomAccessFile raf = new RandomAccessFile(fname, "r");        
        FileByteSequence fbs = new FileByteSequence(raf, fname);

        final int N = 10;
        
        double[] rates = sampleVideoBitRate(fbs, 10);
        
        boolean cbr = isConstantBitRate(rates);
        
        if( cbr )
            System.out.println("constant bit rate");
        else
            System.out.println("variable bit rate");
    }

    public static boolean isConstantBitRate(double[] rates) {
        
        double max = rates[0];
        double min = rates[0];
        
        for( double rate : rates ) {
            System.out.println("rate[] = " + rate);
            if( max < rate )
                max = rate;
            if( min > rate )
                min = rate;
        }
        
        // 1504 is 188 × 8, the bits in one transport packet, so the spread in bits per second
        // becomes packets per second, rounded up.
        int variation = (int) Math.ceil((max-min)/1504.);
        System.out.println("max = " + max + " ; min = " + min +
                " ; variation = " + variation + " transport packets");
        
        // For example, rates of 3.9 and 4.0 million give 0.975, which counts as constant, and a
        // printed variation of 67; a ratio of 0.95 or less counts as variable.
        boolean cbr =  min / max > 0.95;
        return cbr;
    }
}
