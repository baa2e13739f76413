package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

/**
 * algorithms for per-elementary-stream analysis,
 * which may consist of a concatenation of
 * both elementary packets and garbage (which is put
 * in {@code BogusPacket}s).
 * Each packet has a past-the-end location which 
 * is the scan start for the next packet ; this information
 * is used internally to advance the elementary stream state.
 * {@link ScanningByteSequence#advance} can be used
 * to let the input stream advance in lock-step.
 * These can be added as callbacks to an
 * {@link ElementaryStreamProcessor}, e.g. an {@link ElementaryStreamAssembler}
 * @see ElementaryStreamProcessor#addCallback
 *
 */
public interface ElementaryPacketScanner
{
	/**
	 * Called once, before any packet of the stream.
	 */
	public void preprocess();
	public void processElementaryPacket(PESPacket pkt);
	public void processElementaryGarbage(PacketInterpreter.Numbered buffer);
	/**
	 * Called once at the end, also after a read or decode error.
	 */
	public void postprocess();
}
