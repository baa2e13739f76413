/*
 * Lets a caller choose, for each PID and stream ID, the scanners that receive that stream's
 * elementary packets.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.ElementaryPacketScanner;

/**
 * Asked once for each new stream on a PID: which scanners get that stream's PES packets.
 */
public interface StreamDecider {
	public Iterable<ElementaryPacketScanner> decideStream(int PID, int streamID);
}
