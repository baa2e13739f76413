/*
 * Maps between PCR values and byte offsets along the straight line through two samples, each
 * pairing a PCR with a byte offset. shift slides the pair forward to a newer sample.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.analysis.PCRGob;
import com.evtario.jmftoy.decoders.TimeStamp;

public class PCRSlope {
	PCRGob first;
	PCRGob second;
	
	public PCRSlope(PCRGob first, PCRGob second) {
		super();
		this.first = first;
		this.second = second;
	}
	
	/**
	 * Samples (PCR 0, offset 0) and (PCR 90000, offset 188000) put PCR 45000 at offset 94000. Each
	 * mapping divides by a difference between the samples, so the two samples need distinct PCRs
	 * and offsets.
	 */
	public long offsetOfPCR(double pcr) {
		return (long) ((new TimeStamp.F(pcr).minus(first.PCR))
				* (second.byteOffset-first.byteOffset)
				/  (second.PCR.minus(first.PCR))) + first.byteOffset;
	}
	
	public long offsetOfPCR(TimeStamp.D pcr) {
		return (long) (pcr.minus(first.PCR.toD()).asPCRs() * 
				(second.byteOffset-first.byteOffset) /
				(second.PCR.minus(first.PCR))) + first.byteOffset;
	}

	public TimeStamp.F pcrOfOffset(long offset) {
		return first.PCR.plus(
				(offset - first.byteOffset)
				* (second.PCR.minus(first.PCR))
				/ (second.byteOffset-first.byteOffset));
	}

	public TimeStamp.D pcrOfOffsetD(long offset) {
		return first.PCR.toD().plus(
				(offset - first.byteOffset)
				* (second.PCR.minus(first.PCR))
				/ (second.byteOffset-first.byteOffset));
	}

	/**
	 * With those samples, 188000 bytes per 90000 ticks gives 188000 bytes per second.
	 */
	public double bytesPerSecond() {
		return 90000.0 * bytesPerPCR();
	}
	
	private double bytesPerPCR() {
		return (second.byteOffset-first.byteOffset)/
					second.PCR.minus(first.PCR);
	}
	
	/**
	 * The newer sample becomes first, so repeated calls move the line along the stream.
	 */
	public void shift(PCRGob g) {
		first = second;
		second = g;
	}
}
