package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.io.IOException;

/**
 * a thread that assembles a sequence of MPEG PES Packets from a transport stream
 * for a single PID (hence {@link TransportStreamScanner}).
 * {@code MPEGElementaryStream.getPESPacket} is used to identify the boundaries
 * of the elementary stream packets.
 * 
 * In {@link #transportPostprocess}, {@link ScanningByteSequence#close} is used
 * to let iteration terminate after any buffered data is processed
 * 
 * @see ElementaryPacketScanner
 * @see ScanningByteSequence
 * @see ScanTransportPackets#addCallback
 */
public class ElementaryStreamAssembler
extends ElementaryStreamProcessor
implements TransportStreamScanner
{
	public final int pid;
	public ElementaryStreamAssembler(int pid)
	{
		// The thread reads from the ScanningByteSequence that transport payloads are added to.
		super("ESA"+pid,new ScanningByteSequence());
		this.pid = pid;
	}
	// The thread starts on first use, after the callbacks have been registered.
	private synchronized void startOnce()
	{
		if (getState() == Thread.State.NEW)
			start();
	}
	@Override
	protected long iterate(long scan,long packetNumber)
	throws IOException,DecodeException
	{
		long rval = super.iterate(scan,packetNumber);
		ScanningByteSequence scanningByteSequence = (ScanningByteSequence) this.buf;
		// Tells the sequence that bytes before rval are consumed, so input advances in step with
		// parsing.
		scanningByteSequence.advance(rval);
		return rval;
	}
	public void processGarbage(PacketInterpreter p)
	{
		// garbage between transport packets is ignored
	}
	public void processTransportPacket(MPEGTransportPacket pkt,ScanTransportPackets scanner)
	{
		startOnce();
		// Only payload-bearing packets of this PID are taken, and only while the thread runs;
		// after it ends, payload is dropped.
		if (pkt.getPID()==pid && pkt.payload!=null && isAlive()) 
		{
			ScanningByteSequence sbs = (ScanningByteSequence) this.buf;
			try
			{
				processTransportPayload(pkt.payload.getBuffer());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Holds the transport scan until the assembler thread has caught up with the data
			// added so far.
			sbs.waitTillBlocked();
		}
	}
	
	public void processTransportPayload(ByteSequence buffer)
	throws IOException
	{
		startOnce();
		ScanningByteSequence fbs = (ScanningByteSequence) this.buf;
		fbs.add(buffer);
		fbs.waitTillBlocked();
	}
	
	public void transportPostprocess()
	{
		startOnce();
		((ScanningByteSequence) this.buf).close();
		try
		{
			this.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
}
