/*
 * Wraps a DrainAccepter so that each timed drain is recorded in the mixer before being forwarded.
 * drainHeadersDontCount forwards the count with this logger's own mixer rather than the one passed
 * in.
 */
package com.evtario.jmftoy.analysis.tstd;

import java.io.IOException;

public class DrainLogger implements DrainAccepter {

	Mixer tgtMixer;
	DrainAccepter tgt;

	public DrainLogger(DrainAccepter tgt, Mixer tgtMixer) {
		this.tgt = tgt;
		this.tgtMixer = tgtMixer;
	}

	@Override
	public void drain(double startPCR, long bytes, double bytesPerSecond)
			throws IOException {
		tgtMixer.addDrain(new VideoBufferMB.Flow(startPCR, bytes, bytesPerSecond));
		tgt.drain(startPCR, bytes, bytesPerSecond);
	}

	@Override
	public void drainHeadersDontCount(long bytes, Mixer log) {
		tgt.drainHeadersDontCount(bytes, tgtMixer);
	}

}
