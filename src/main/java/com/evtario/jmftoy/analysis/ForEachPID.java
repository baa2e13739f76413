/*
 * Registers scanners lazily per PID: the first packet seen on each PID asks the PIDSpotted
 * callback for scanners, feeds them that packet and adds them to the running ScanTransportPackets.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.util.TreeSet;

/**
 * calls back a distinct algorithm
 * for the first occurrence of each PID in a transport stream
 * @see ScanTransportPackets#run
 * 
 *
 */
public class ForEachPID
implements TransportStreamScanner
{
	public static interface PIDSpotted
	{
		TransportStreamScanner[] forPid(int pid);
	}
	public TreeSet pids = new TreeSet();
	final PIDSpotted callback;
	
	public ForEachPID(PIDSpotted callback) {
		this.callback = callback;
	}
	public void processGarbage(PacketInterpreter p)
	{
		// pass
	}

	public void processTransportPacket(MPEGTransportPacket pkt,ScanTransportPackets scanner)
	{
		int pid=pkt.getPID();
		Integer PID=new Integer(pid);
		// The PID is marked seen even if the callback returns no scanners, so forPid runs at most
		// once per PID.
		if (pids.contains(PID))
		{
			// already seen
		}
		else
		{
			pids.add(PID);

			TransportStreamScanner[] cbs = callback.forPid(pid);
			for (int i = 0; i < cbs.length; i++)
			{
				TransportStreamScanner cb = cbs[i];
				// The new scanner gets this packet directly because it is registered with the
				// scanner only afterwards.
				cb.processTransportPacket(pkt, scanner);
				scanner.addCallback(cb);
			}
		}
	}
	public void transportPostprocess()
	{
	}
}
