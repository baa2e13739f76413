package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.audio.AudioFrameDecoder;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.audio.AudioFrame;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Assembles the payloads of the PES packets of one stream id into a byte
 * stream and scans it for MPEG audio frames on its own thread.
 * 
 * Implements ElementaryPacketScanner so that it can be fed by the PES
 * decoding chain.
 */
public class MPEGAudioStreamAssembler extends Thread implements ElementaryPacketScanner {
	private int streamID;
	List callbacks = new ArrayList();
	private ScanningByteSequence sbs = new ScanningByteSequence();
    
    /** 
     * Read an MPEG audio packet stream
     * @param streamID  stream id of the PES packets to assemble
     */
    
    public MPEGAudioStreamAssembler(int streamID) {
    	super("MPEG audio scanner " + streamID);
    	this.streamID = streamID;
    	// The thread starts here; run waits on sbs until data arrives or it is closed.
    	start();
    }
    
    void addCallback(MPEGAudioPacketScanner aps) {
    	callbacks.add(aps);    	
    }
	public void preprocess() {}

	/** 
	 * Hands the payload of a PES packet with our stream id to the scanning
	 * thread and waits until it has consumed what it can.
	 */
	public void processElementaryPacket(PESPacket pkt) {
		// Other stream ids sharing this PID are ignored.
		if (this.streamID != pkt.decoder.getStreamID())
			return;

		ByteSequence payloadBuffer = pkt.decoder.getPayloadBuffer();		
		try {
			sbs.add(payloadBuffer.harden(0, payloadBuffer.getLength()));				
			// Keeps the feeding thread in step with the scanner, so payloads are not queued
			// without bound.
			sbs.waitTillBlocked();
		} catch (EOFException e) {
			// ignored
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void processElementaryGarbage(PacketInterpreter.Numbered pkt) {}
	public void postprocess() {
		// Closing ends the byte stream so run's loop can finish; join waits until the postprocess
		// callbacks have run.
		sbs.close();
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scan through the assembled stream for MPEG audio frames, passing
	 * frames and skipped garbage on to the callbacks.
	 */
	public void run() {
		long scan = 0;    // current scan point
		int packetNumber = 0;
		
		try {
			while (sbs.hasByteAt(scan)) {
				// Scan for next MPEG audio header
				long start = AudioFrameDecoder.huntAudioStartCode(sbs, scan);

				// If not already positioned at an MPEG audio header, we have found some garbage.
				if (start>scan) {
					fireSkipGarbage(new Subsequence(sbs,scan,start-scan));
				}

				// Some content follows the header start code
				if (sbs.hasByteAt(start+3)) {
					PacketInterpreter packet = null;
					try {
						packet = new AudioFrame(null, new ShiftedSequence(sbs,start), packetNumber);
						fireProcessStreamData(packet);
					} catch (DecodeException e) {
						// bad packet header: skip to the next start code
						scan = start;
						start = AudioFrameDecoder.huntAudioStartCode(sbs, scan+1);
						fireSkipGarbage(new Subsequence(sbs,scan,start-scan));
					}
					// Counts failed headers as well as frames.
					packetNumber++;
					// How much did the packet advance the scan pointer?
					scan = start + (packet == null ? 0 : packet.getLength());
				} else {
					fireSkipGarbage(new ShiftedSequence(sbs,start));
					scan = sbs.getLength();
				}
				sbs.advance(scan);
			}
		} finally {
			// In a finally block so callbacks get postprocess even if scanning throws.
			firePostprocess();
		}
	}
	

	private void fireSkipGarbage(ByteSequence buffer) {
		for (Iterator iter = callbacks.iterator(); iter.hasNext();) {
			MPEGAudioPacketScanner scanner = (MPEGAudioPacketScanner) iter.next();
			try {
				scanner.skipGarbage(buffer);
			} catch (Exception e) {
				// Caught per callback so one failing callback neither skips the others nor kills
				// the thread.
				e.printStackTrace(); // here lies another callback that doesn't know how to swallow its own exceptions
			}
		}
	}

	private void fireProcessStreamData(PacketInterpreter pkt) {
		for (Iterator iter = callbacks.iterator(); iter.hasNext();) {
			MPEGAudioPacketScanner scanner = (MPEGAudioPacketScanner) iter.next();
			try {
				scanner.processMPEGAudioPacket(pkt);
			} catch (Exception e) {
				e.printStackTrace(); // here lies another callback that doesn't know how to swallow its own exceptions
			}
		}
	}

	private void firePostprocess() {
		for (Iterator iter = callbacks.iterator(); iter.hasNext();) {
			MPEGAudioPacketScanner scanner = (MPEGAudioPacketScanner) iter.next();
			try {
				scanner.mpegAudioPostprocess();
			} catch (Exception e) {
				e.printStackTrace(); // here lies another callback that doesn't know how to swallow its own exceptions
			}
		}
	}
}
