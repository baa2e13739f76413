/*
 * Fans out PES packets for a single PID to per-stream scanner sets chosen lazily by a
 * StreamDecider. The first packet seen for a stream ID asks the decider, stores the answer in
 * perStream and preprocesses those scanners before passing the packet on; later packets of that
 * stream reuse the stored set. Exceptions from any one scanner are printed and do not stop the
 * others.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.analysis.ElementaryPacketScanner;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.IOException;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Dispatches PES packets of one PID to the scanners that a
 * {@link StreamDecider} chooses for each stream ID.
 */
public class PESScanner implements ElementaryPacketScanner {
	final int PID;

	// can be null so callers must check for it.
	DiagnosticSink diagSink;
	
	// keys are stream IDs, values are the scanners for that stream
	private TreeMap<Integer, Iterable<ElementaryPacketScanner>> perStream = 
		new TreeMap<Integer, Iterable<ElementaryPacketScanner>>();
	
	private final StreamDecider streamDecider;

	public PESScanner(int PID, StreamDecider streamDecider) {
		this.PID = PID;
		diagSink = null;
		this.streamDecider = streamDecider;
	}

	public PESScanner(int PID, StreamDecider streamDecider, DiagnosticSink diagSink) {
		this.PID = PID;
		this.diagSink = diagSink;
		this.streamDecider = streamDecider;
	}

	/**
	 * Scanners are preprocessed when their stream is first seen, not here.
	 */
	public void preprocess() {
		// NOP
	}
	
	public void processElementaryPacket(PESPacket pkt) {
		int streamID = pkt.getStreamID();
		Iterable<ElementaryPacketScanner> essa = perStream.get(streamID);
		
		if (essa == null) { 
			// A non-null answer is cached, so the decider is asked once per stream ID and its
			// scanners are preprocessed once.
			essa = streamDecider.decideStream(PID, streamID);
			perStream.put(streamID, essa);
			firePreprocess(essa);
		}
		
		fireProcess(essa, pkt);
	}

	private static void firePreprocess( Iterable<ElementaryPacketScanner> essa ) {
		for (ElementaryPacketScanner eps : essa) {
			try {
				eps.preprocess();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void fireProcess( Iterable<ElementaryPacketScanner> essa, PESPacket pkt ) {
		for (ElementaryPacketScanner eps : essa) {
			try {
				eps.processElementaryPacket(pkt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adapter for deciders that pick a single scanner per stream; the result is wrapped in a
	 * one-element list.
	 */
	public static abstract class SimpleStreamDecider implements StreamDecider {
		public Iterable<ElementaryPacketScanner> decideStream(int PID, int streamID) {
			return Arrays.asList( decideStream_(PID, streamID) );
		}

		public abstract ElementaryPacketScanner decideStream_(int pid, int streamId); 
	}
	
	public void processElementaryGarbage(PacketInterpreter.Numbered pkt) {
		Long packetNumber = null;
		
		try {
			if (pkt instanceof BogusPacket) {
				// The transport packet number is attached when available; an IOException leaves it
				// null and the diagnostic is still sent.
				packetNumber = ((BogusPacket) pkt).transportPacketNumber();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (diagSink != null) {
			diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic(
					"garbage in PES PID " + PID,//$NON-NLS-1$
					"index in PES : " + pkt.getIndex(),//$NON-NLS-1$
					packetNumber));
		}
	}
	
	public void postprocess() {
		// TreeMap iteration runs postprocess in ascending stream ID order; streams never seen get
		// no postprocess call.
		for ( Iterable<ElementaryPacketScanner> perStream : this.perStream.values() ) {
			for ( ElementaryPacketScanner x : perStream ) {
				try {
					x.postprocess();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
