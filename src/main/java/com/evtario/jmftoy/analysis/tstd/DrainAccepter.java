/*
 * Receives timed drains, plus drainHeadersDontCount calls that take a byte count and a Mixer.
 */
package com.evtario.jmftoy.analysis.tstd;

import java.io.IOException;

public interface DrainAccepter {
	void drain(double startPCR, long bytes, double bytesPerSecond)
			throws IOException;

	void drainHeadersDontCount(long bytes, Mixer log);
}
