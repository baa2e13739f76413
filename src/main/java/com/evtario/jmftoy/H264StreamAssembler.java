/*
 * Runs H.264 parsing for one PES stream ID on its own thread. processElementaryPacket appends each
 * matching payload to a shared ScanningByteSequence. run reads NAL units and skipped garbage out
 * of that sequence with H264Iterator and passes each one to every registered H264PacketScanner.
 * postprocess closes the sequence and joins the thread, so it returns only after every callback's
 * videoPostprocess has run. The thread is started lazily by whichever of preprocess,
 * processElementaryPacket or postprocess comes first.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.ElementaryPacketScanner;
import com.evtario.jmftoy.analysis.ScanningByteSequence;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.h264.H264Iterator;
import com.evtario.jmftoy.pi.h264.NALUnit;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Activated by an ElementScanner; basically chains together all the payloads
 * from a program element and re-serializes it so that the video* scanners
 * can call in and go for it.
 */
public class H264StreamAssembler extends Thread implements ElementaryPacketScanner
{
	/**
	 * Callbacks must be added before the thread starts to be sure they see the whole stream.
	 */
	private ArrayList<H264PacketScanner> callbacks = new ArrayList<H264PacketScanner>();
	public final int streamID;
	private ScanningByteSequence sbs = new ScanningByteSequence();

	public H264StreamAssembler(int streamID)
	{
		super("scanner "+streamID);
		this.streamID = streamID;
		// The thread starts on first use, after the callbacks are added; each fire method walks a
		// copy of the callback list taken when it fires.
	}

	private synchronized void startOnce()
	{
		// Checking for NEW keeps start from running twice, which Thread forbids; synchronization
		// keeps two callers from both passing the check.
		if (getState() == Thread.State.NEW)
			start();
	}
	
	public void addCallback(H264PacketScanner ess)
	{
		callbacks.add(ess);
	}

	public void preprocess()
	{
		startOnce();
	}

	public void processElementaryPacket(PESPacket pkt)
	{
		// Packets for other stream IDs are ignored and do not start the thread.
		if (streamID == pkt.decoder.getStreamID())
		{
			startOnce();
			ByteSequence payloadBuffer = pkt.decoder.getPayloadBuffer();
			try
			{
				sbs.add(payloadBuffer.harden(0,payloadBuffer.getLength()));
				// The caller does not return until waitTillBlocked does, keeping it in step with
				// the scanning thread.
				sbs.waitTillBlocked();
			}
			catch (EOFException e)
			{
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void processElementaryGarbage(PacketInterpreter.Numbered pkt)
	{
	}

	public void postprocess()
	{
		// Starting here means that even a stream with no packets runs its callbacks' preprocess
		// and videoPostprocess.
		startOnce();
		// Closing the sequence lets the iterator see the end of input so run can finish and join
		// can return.
		sbs.close();
		try
		{
			join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	public void run()
	{
		firePreprocess();
		try
		{
			H264Iterator iter = new H264Iterator(sbs);
			// Each item is either a NAL unit, handed over with the iterator's state, or a HexDump
			// of bytes that formed no unit.
			while (iter.hasNext())
			{
				PacketInterpreter pi = iter.next();
				if (pi instanceof NALUnit)
				{
					fireProcessStreamData((NALUnit)pi,iter.state);
				}
				else if (pi instanceof HexDump)
				{
					fireSkipGarbage(((HexDump)pi).buffer);
				}
				else
				{
					System.err.println("bad packet class "+pi.getClass().getName());
				}
				// Tells the sequence how far the iterator has read after each item.
				sbs.advance(iter.getCursor());
			}
		}
		finally
		{
			// Runs even if parsing throws, so callbacks always get videoPostprocess; the extra
			// close here covers exits by exception.
			firePostprocess();
			sbs.close();
		}
	}

	private void firePreprocess()
	{
		// Walks a copy, so a callback added while this runs does not disturb the loop.
		ArrayList<H264PacketScanner> copy = new ArrayList<H264PacketScanner>(callbacks);
		for (Iterator<H264PacketScanner> iter = copy.iterator(); iter.hasNext(); )
		{
			H264PacketScanner scanner = iter.next();
			try
			{
				scanner.preprocess();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void fireSkipGarbage(ByteSequence buffer)
	{
		ArrayList<H264PacketScanner> copy = new ArrayList<H264PacketScanner>(callbacks);
		for (Iterator<H264PacketScanner> iter = copy.iterator(); iter.hasNext(); )
		{
			H264PacketScanner scanner = iter.next();
			try
			{
				scanner.skipGarbage(buffer);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	private void fireProcessStreamData(NALUnit pkt,LazyNALPacketList.State st)
	{
		ArrayList<H264PacketScanner> copy = new ArrayList<H264PacketScanner>(callbacks);
		for (Iterator<H264PacketScanner> iter = copy.iterator(); iter.hasNext(); )
		{
			H264PacketScanner scanner = iter.next();
			try
			{
				scanner.processNalUnit(pkt,st);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void firePostprocess()
	{
		ArrayList<H264PacketScanner> copy = new ArrayList<H264PacketScanner>(callbacks);
		for (Iterator<H264PacketScanner> iter = copy.iterator(); iter.hasNext(); )
		{
			H264PacketScanner scanner = iter.next();
			try
			{
				scanner.videoPostprocess();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
