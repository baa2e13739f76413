/*
 * Receives a timed fill that also carries a DTS; implementations may fail with IOException or
 * BufferUnderflowException.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.io.IOException;

public interface DTSFillAccepter {

	void fill(double startPCR, long bytes, double bytesPerSecond, TimeStamp dts, ByteSequence buffer)
			throws IOException, BufferUnderflowException;
}
