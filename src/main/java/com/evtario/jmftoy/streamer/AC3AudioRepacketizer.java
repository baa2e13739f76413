package com.evtario.jmftoy.streamer;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.ac3.SyncInfoDecoder;

import java.io.IOException;

/**
 * Splits an AC-3 elementary stream into access units and hands them,
 * with predicted PTS values, to the transport multiplexer.
 */
public class AC3AudioRepacketizer extends Repacketizer {
    /**
     * Predicted PTS of the next access unit to send; it stays null until a PTS is seen with the
     * buffer empty.
     */
    protected TimeStamp.D nextPTS = null; // If known, a D
    protected TimeStamp latePTS = null; // If measured while bytes were still buffered
    protected final TransportMultiplexer multiplexer;
    protected final int pid;

    public AC3AudioRepacketizer(TransportMultiplexer multiplexer, int pid) {
	this.multiplexer = multiplexer;
	this.pid = pid;
    }

    /**
     * A PES PTS belongs to the first access unit starting in its payload; if older bytes are still
     * buffered, it is held in latePTS and applied after the next unit is sent.
     */
    @Override
    public void process(ElementaryPacketDecoder pkt) 
	throws DecodeException, IOException {
	ByteSequence buf = pkt.getPayloadBuffer();
	if (pkt.hasPTS()) {
	    if (bytesInBuffer() > 0) {
		latePTS = pkt.getPTS();
	    } else {
		TimeStamp.D force = pkt.getPTS().toD();
		if (nextPTS != null) {
		    // Take the measured PTS only if it is within 10 PCR ticks
		    // of the local prediction; otherwise keep the prediction.
		    double err = nextPTS.minus(force).asPCRs();
		    // For example, a 5-tick error takes the measured PTS, while a 12-tick error keeps the
		    // prediction.
		    if (Math.abs(err) > 10) {
			force = nextPTS;
		    }
		}
		nextPTS = force;
	    }
	}
	addToBuffer(buf);
	while (extractAccessUnit()) {
	}
    }

    /**
     * Returns true only after sending one complete frame; stops at the last byte because the sync
     * word needs two bytes.
     */
    private boolean extractAccessUnit() {
	// Skip ahead to the start of an access unit.
	int i = 0;
	while (i + 1 < bytesInBuffer() && !audioStartCodeAt(i)) {
	    ++i;
	}
	if (i > 0) {
	    burnBytes(i);
	}
	if (4 < bytesInBuffer()) {
	    try {
		ByteSequence candidateBuffer = transientBuffer();
		SyncInfoDecoder dec = new SyncInfoDecoder(candidateBuffer);
		int flen = dec.getFrameLength();
		// Is the rest of the frame here?
		if (flen > bytesInBuffer()) {
		    return false; // More data needed
		}
		sendAccessUnit(dec, subBuffer(flen));
		burnBytes(flen);
		return true; // Try again for another access unit
	    } catch (DecodeException e) {
		// Claimed to be an access unit but was not.
		burnBytes(1); // Forget it and keep going.
		return false;
	    }
	}
	return false;
    }

    private void sendAccessUnit(SyncInfoDecoder ah, ByteSequence buffer) 
	throws DecodeException {
	if (nextPTS == null) {
	    // No PTS known yet; drop this frame and take any held PTS for the next one.
	    if (latePTS != null) {
		nextPTS = new TimeStamp.D(latePTS);
		latePTS = null;
	    }
	    return;
	}
	multiplexer.sendAudioAccessUnit(pid, nextPTS.round(), null, buffer);
	debug(buffer.getLength() + " bytes in access unit; PTS=" + nextPTS);
	advancePTS(ah);
    }

    @Override
    public void flush() {
    }

    /**
     * A held latePTS is taken as-is, with no 10-tick tolerance check; the error is only printed.
     */
    private void advancePTS(SyncInfoDecoder ah) throws DecodeException {
	if (latePTS != null) {
	    // Resynchronize to the PTS measured while bytes were buffered.
	    long err = latePTS.minus(nextPTS.plus(ah.framePeriod()).round());
	    System.out.println("audio PTS prediction error = " 
			       + err);

	    nextPTS = new TimeStamp.D(latePTS);
	    latePTS = null;
	} else {
	    // Predict the next PTS from the frame period.
	    double delta = ah.framePeriod();
	    nextPTS = nextPTS.plus(delta);
	}
    }

    /**
     * 0x0B77 is the AC-3 sync word; off+1 must be inside the buffer.
     */
    private boolean audioStartCodeAt(int off) {
	return getByteAt(off) == 0x0b && getByteAt(off+1) == 0x77;
    }
}
