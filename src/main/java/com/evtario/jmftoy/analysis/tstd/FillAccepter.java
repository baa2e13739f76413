/*
 * Receives a timed fill of bytes from a buffer at a given rate.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ByteSequence;

import java.io.IOException;

public interface FillAccepter {


	void fill(double startPCR, long bytes, double bytesPerSecond, ByteSequence buffer)
			throws IOException, BufferingException;
}
