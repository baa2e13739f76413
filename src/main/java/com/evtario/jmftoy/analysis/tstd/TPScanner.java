/*
 * Forwards each transport packet whose PID equals the PID field to the buffer model TB and ignores
 * all other packets. The garbage and postprocess callbacks do nothing. Two PCR/offset reference
 * points, ref1 and ref2, feed the private PCR helpers.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.analysis.TransportStreamScanner;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;

public class TPScanner implements TransportStreamScanner {
	/**
	 * Pairs a PCR value with the stream byte offset where it was seen.
	 */
	public static class PCROffset {
		public final double PCR;
		public final long offset;
		public PCROffset(double PCR,long offset) {
			this.PCR=PCR;
			this.offset=offset;
		}
	}
	int PID;
	PCROffset ref1=null;
	PCROffset ref2=null;
	VideoBufferTB TB;

	public void processGarbage(PacketInterpreter p) {
		
	}
	/**
	 * Returns 0.0 with no reference points and ref2's PCR with only one; otherwise it scales the
	 * offset distance from ref2 by the PCR-per-byte slope between the two references.
	 */
	private double interpolatePCR(long offset) {
		if (ref2==null)
			return 0.0;
		if (ref1==null)
			return ref2.PCR;
		return (offset-ref2.offset)*(ref1.PCR - ref2.PCR)/(ref1.offset-ref2.offset);
	}
	private double bytesPerPCR(){
		return (ref2.offset-ref1.offset)/(ref2.PCR-ref1.PCR);
	}

	public void processTransportPacket(MPEGTransportPacket pkt,ScanTransportPackets scanner) {
		// TB must be assigned before a packet with a matching PID arrives, because the call below
		// dereferences it.
		if (PID!=pkt.getPID())
			return;
		TB.registerPacketArrival(pkt);
	}

	public void transportPostprocess() {
		
	}

}
