package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;

/**
 * Callback interface for ScanTransportPackets. Registered scanners receive each packet or garbage
 * run as it is found, then transportPostprocess for the final report.
 */
public interface TransportStreamScanner
{
	/**
	 * called after any transport scan operation to provide any final report
	 */
	public void transportPostprocess();
	/**
	 * called when a valid transport packet is encountered in scan processing.
	 * Intent is that an implementation can keep track of PIDs and/or retain any 
	 * packets reported here, perhaps updating statistics along the way.
	 */
	public void processTransportPacket(MPEGTransportPacket p, ScanTransportPackets s);
	/**
	 * called when unexpected garbage is recognized mid-stream.  Probably only 
	 * called once for a sequence of garbage (unless the garbage is 188 bytes
	 * with a valid sync byte, which is likely to confuse things 1316 bytes
	 * from now).  It seems likely that any analysis engine to receive this event
	 * might be interested in the length of the event, which should be available
	 * via some method in the PacketInterpreter object reported here.
	 */
	public void processGarbage(PacketInterpreter g);
}
