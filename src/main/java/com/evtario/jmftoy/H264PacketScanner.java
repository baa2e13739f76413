package com.evtario.jmftoy;

import com.evtario.jmftoy.pi.h264.NALUnit;

/**
 * The specific interesting callback methods that a particular video codec scanner can implement.
 */
public interface H264PacketScanner
{
	public abstract void preprocess();

	/** called (multiple times) to indicate non-packetized data.
	 *
	 * @param garbage the skipped bytes
	 */
	public abstract void skipGarbage(ByteSequence garbage);

	/**
	 * Called once per NAL unit in stream order, with the iterator state current at that unit, on
	 * the assembler's thread.
	 */
	public void processNalUnit(NALUnit pkt, LazyNALPacketList.State nalUnitScanner);
	
	/** called when the stream has ended */
	public abstract void videoPostprocess();
}
