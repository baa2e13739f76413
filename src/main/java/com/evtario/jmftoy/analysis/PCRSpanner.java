/*
 * Tracks the first and latest PCR base, with their byte offsets, from adaptation fields and turns
 * the span between them into a byte rate.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;

import java.io.IOException;

public class PCRSpanner {
	public TimeStamp firstPCR = null, lastPCR = null;
	public long firstPCROffset = 0, lastPCROffset = 1;
	
	protected void checkPCR(MPEGTransportPacket pkt)
	throws IOException, DecodeException
	{
		TransportPacketAdaptationDecoder adaptation =
			pkt.decoder.getAdaptation();
		if( adaptation != null )
			processAdaptation(adaptation);		
	}
	
	public void processAdaptation(TransportPacketAdaptationDecoder adaptation) {
		if( adaptation.getPCRFlag() ) {
			lastPCROffset = adaptation.getTruePCROffset();
			lastPCR = adaptation.getProgramClockReferenceBase();

			if( firstPCR == null ) {
				firstPCR = lastPCR;
				firstPCROffset = lastPCROffset;
			}
		}
	}

	public double bytesPerPCR() {
		long bytePCRDelta = lastPCROffset - firstPCROffset;
		// Needs at least two PCRs: before any, lastPCR is null, and with only one the tick delta
		// is 0.
		long PCRdelta = lastPCR.minus(firstPCR);
		
		double bRate = ((double) bytePCRDelta) / PCRdelta;
		return bRate;
	}
	
	public double mBitsPerSecond() {
		double bRate = bytesPerPCR();
		final double PCRPerSecond = 90000;
		// For example, 2,250,000 bytes over 90000 ticks is 25 bytes per tick, and 25 × 8 / 1e6 ×
		// 90000 gives 18 Mbit/s.
		return (bRate * 8.) / 1e6 * PCRPerSecond;
	}
}
