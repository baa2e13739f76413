/*
 * Receives events from VideoStreamAssembler: preprocess, then garbage runs and video packets in
 * stream order, then videoPostprocess.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;

public interface VideoPacketScanner {
	public void preprocess();
	public void skipGarbage(ByteSequence buffer);
	public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State state);
	public void videoPostprocess();
}
