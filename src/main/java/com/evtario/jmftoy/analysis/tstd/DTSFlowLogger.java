/*
 * Wraps a DTSFillAccepter so that each fill is recorded as a Flow in the mixer and then forwarded
 * unchanged. The record is added before forwarding, so it stays even when the target throws.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.io.IOException;

public class DTSFlowLogger implements DTSFillAccepter {

	public DTSFillAccepter tgt;
	Mixer tgtMixer;

	public DTSFlowLogger(DTSFillAccepter tgt, Mixer tgtMixer) {
		this.tgt = tgt;
		this.tgtMixer = tgtMixer;
	}

	@Override
	public void fill(double startPCR, long bytes, double bytesPerSecond,
			TimeStamp dts, ByteSequence buffer) throws IOException, BufferUnderflowException{
		tgtMixer.addFill(new VideoBufferMB.Flow(startPCR, bytes, bytesPerSecond));
		tgt.fill(startPCR, bytes, bytesPerSecond, dts, buffer);
	}
	
}
