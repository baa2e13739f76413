package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ac3.AC3SyncFrame;

import java.io.IOException;

/**
 * looks for packets that cannot be decoded as AC3;
 * these result in error diagnostics
 * being passed to a {@link DiagnosticSink}.
 * <em>the point of this class is you look at the
 * diagnostic results for the garbage packets
 * (try {@link DiagnosticsPanel#diagnostic}),
 * you have to do further study by looking at the
 * input to see if they are borderline legal structures</em>
 * 
 *
 */
public class FindAC3Holes
implements AC3PacketScanner
{
	DiagnosticSink diagSink;
	int pid;
	int streamid;
	public FindAC3Holes(DiagnosticSink diagSink, int pid, int streamid)
	{
		this.diagSink=diagSink;
		this.pid=pid;
		this.streamid=streamid;
	}
	
	public void ac3Postprocess()
	{
	}

	public void processAC3Packet(PacketInterpreter pkt)
	{
		// A sync frame is valid AC3 and needs no report.
		if (pkt instanceof AC3SyncFrame)
		{
			// nope, nothing to see here
		}
		else // garbage
		{		
			// Stays null when pkt is not a BogusPacket or the lookup fails. The diagnostic is
			// still reported.
			Long packetNumber=null;
			try
			{
				if (pkt instanceof BogusPacket)
				{
					packetNumber = ((BogusPacket) pkt).transportPacketNumber();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// The message text is the grouping key in DiagnosticsPanel, so all garbage for one PID
			// and stream lands in a single summary row.
			diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic(
					"garbage in AC3 PID "+pid+" stream "+streamid
					,pkt.getClass().getSimpleName()
					,packetNumber
					));
		}
	}

	public void skipGarbage(ByteSequence buffer)
	{
		Long packetNumber = null;
		try
		{
			// May give null, which is then reported as the packet number.
			packetNumber = MPEGTransportPacket.lookupPacketNumber(buffer);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		diagSink.diagnostic(new DiagnosticSink.ErrorDiagnostic(
				"garbage in AC3 PID "+pid+" stream "+streamid
				,packetNumber
				));
	}
	
}
