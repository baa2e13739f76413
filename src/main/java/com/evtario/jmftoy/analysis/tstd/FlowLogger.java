/*
 * Wraps a FillAccepter so that each fill is logged as a Flow in the mixer first and then passed on
 * unchanged. The log therefore keeps entries even for fills the target rejects.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ByteSequence;

import java.io.IOException;

public class FlowLogger implements FillAccepter {

	public FillAccepter tgt;
	Mixer tgtMixer;

	public FlowLogger(FillAccepter tgt, Mixer tgtMixer) {
		this.tgt = tgt;
		this.tgtMixer = tgtMixer;
	}

	@Override
	public void fill(double startPCR, long bytes, double bytesPerSecond, ByteSequence buffer)
			throws IOException, BufferingException {
		tgtMixer.addFill(new VideoBufferMB.Flow(startPCR, bytes, bytesPerSecond));
		tgt.fill(startPCR, bytes, bytesPerSecond, buffer);
	}
	
}
