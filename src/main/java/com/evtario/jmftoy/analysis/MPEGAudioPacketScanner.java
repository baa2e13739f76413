/*
 * Receives an MPEG audio scan's output: skipped garbage bytes, each decoded packet, and an
 * end-of-scan call.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.pi.PacketInterpreter;

public interface MPEGAudioPacketScanner {

	public abstract void skipGarbage(ByteSequence buffer);

	public abstract void processMPEGAudioPacket(PacketInterpreter pkt);

	public abstract void mpegAudioPostprocess();

}
