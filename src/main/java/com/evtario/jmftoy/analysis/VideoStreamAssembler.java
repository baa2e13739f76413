/*
 * Joins the PES payloads of one stream ID into a continuous byte sequence. Its own thread cuts
 * that sequence at video start codes and passes each interpreted packet, and any bytes between
 * packets, to the registered VideoPacketScanner callbacks. Callers feed it through
 * processElementaryPacket, which adds to sbs and then calls waitTillBlocked, while run consumes
 * sbs. postprocess closes sbs and joins the thread.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class VideoStreamAssembler extends Thread implements ElementaryPacketScanner {
	/**
	 * Raw list of VideoPacketScanner objects, guarded by its own monitor.
	 */
	private ArrayList callbacks = new ArrayList();
	public final int streamID;
	private ScanningByteSequence sbs = new ScanningByteSequence();
	
	public VideoStreamAssembler(final int streamID) {
		super("scanner " + streamID);
		this.streamID = streamID;
	}
	
	public void addCallback(final VideoPacketScanner ess) {
		synchronized (callbacks) {
			callbacks.add(ess);
		}
	}

	private ArrayList copyCallbacks() {
		// Each fire method iterates over a snapshot, so callbacks can be added from other threads
		// meanwhile. A scanner added after run has taken its preprocess snapshot misses preprocess
		// but still gets later events.
		synchronized (callbacks) {
			return new ArrayList(callbacks);
		}
	}

	// The thread starts on first use, after the callbacks have been registered.
	public void preprocess() {
		startOnce();
	}

	/**
	 * Synchronized so that two callers cannot both see NEW and call start; a second start would
	 * throw.
	 */
	private synchronized void startOnce() {
		if (getState() == Thread.State.NEW)
			start();
	}
	
	public void processElementaryPacket(PESPacket pkt) {
		// Payloads for other stream IDs are ignored.
		if (streamID != pkt.decoder.getStreamID())
			return;

		startOnce();
		final ByteSequence payloadBuffer = pkt.decoder.getPayloadBuffer();
		
		try {
			sbs.add(payloadBuffer.harden(0, payloadBuffer.getLength()));
			// EOFException is ignored silently; other I/O errors are only printed.
			sbs.waitTillBlocked();
		} catch (EOFException ex) {
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public void processElementaryGarbage(PacketInterpreter.Numbered pkt) {}
	
	public void postprocess() {
		// Starting here too means callbacks get their preprocess and videoPostprocess pair even
		// when no packet matched streamID. join then waits for run to finish.
		startOnce();
		sbs.close();
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void run() {
		firePreprocess();
		
		long scan = 0;
		MPEGVideoStream.State state = new MPEGVideoStream.State();
		
		try {
			// scan is the absolute offset of the next unread byte in sbs.
			while (sbs.hasByteAt(scan)) {
				ShiftedSequence sub = new ShiftedSequence(sbs, scan);
				final long skip = Util.findNextStartCode(sub);
				
				// Bytes before the next start code are reported as garbage. For example, with scan
				// 100 and skip 3, bytes 100 to 102 go to skipGarbage and the packet starts at 103.
				if (skip > 0)
					fireSkipGarbage(new Subsequence(sub, 0, skip));

				final long offset = scan + skip;
				
				// The four bytes from offset through offset+3 must be present before the start
				// code is read; otherwise scan jumps to the current end of sbs.
				if (sbs.hasByteAt(offset + 3)) {
					sub = new ShiftedSequence(sbs, offset);
					final int startCode = new CommonDecoder(sub).integer(24, 8);
					final PacketInterpreter packet = MPEGVideoStream.interpretVideoCode
						(null, startCode, sub, state, null);
		
					fireProcessStreamData(packet, state);
					// One state object is shared by every packet of this run and handed to both
					// interpretVideoCode and each callback.
					scan = offset + packet.getLength();
				} else {
					scan = sbs.getLength();
				}
				
				sbs.advance(scan);
			}
	
		} finally {
			// Runs even when scanning throws, so every scanner still gets videoPostprocess.
			firePostprocess();
			sbs.close();
		}
	}
	
	private void firePreprocess() {
		final ArrayList copy = copyCallbacks();
		for (final Iterator iter = copy.iterator(); iter.hasNext();) {
			VideoPacketScanner scanner = (VideoPacketScanner) iter.next();
			try {
				scanner.preprocess();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private void fireSkipGarbage(final ByteSequence buffer) {
		final ArrayList copy = copyCallbacks();
		for (final Iterator iter = copy.iterator(); iter.hasNext();) {
			VideoPacketScanner scanner = (VideoPacketScanner) iter.next();
			try {
				scanner.skipGarbage(buffer);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void fireProcessStreamData(final PacketInterpreter pkt,
			final MPEGVideoStream.State state) {
		final ArrayList copy = copyCallbacks();
		for (final Iterator iter = copy.iterator(); iter.hasNext();) {
			VideoPacketScanner scanner = (VideoPacketScanner) iter.next();
			try {
				scanner.processVideoPacket(pkt, state);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void firePostprocess() {
		final ArrayList copy = copyCallbacks();
		for (final Iterator iter = copy.iterator(); iter.hasNext();) {
			VideoPacketScanner scanner = (VideoPacketScanner) iter.next();
			try {
				scanner.videoPostprocess();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
