package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.MPEGElementaryStream;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * common base class for elementary stream processing threads
 * such as {@link ElementaryStreamAssembler}
 * @see ElementaryPacketScanner
 *
 *
 */
public class ElementaryStreamProcessor
extends Thread
{
	/**
	 * Each fire method loops over a copy of this list, so callbacks added during a dispatch take
	 * effect on the next one.
	 */
	private ArrayList<ElementaryPacketScanner> callbacks = new ArrayList<ElementaryPacketScanner>();
	protected ByteSequence buf;
	public MPEGElementaryStream.State state=new MPEGElementaryStream.State();

	public ElementaryStreamProcessor(String name,ByteSequence buf)
	{
		super(name);
		this.buf = buf;
	}
	public void addCallback(ElementaryPacketScanner x)
	{
		if (x==null)
		{
			throw new NullPointerException("duh!");
		}
		synchronized (callbacks)
		{
			callbacks.add(x);
		}
	}
	private ArrayList<ElementaryPacketScanner> copyCallbacks()
	{
		synchronized (callbacks)
		{
			return new ArrayList<ElementaryPacketScanner>(callbacks);
		}
	}
	public void run()
	{
		firePreprocess();
		long scan=0;
		try
		{
			// Stops when no byte is left at scan. packetNumber counts iterations, including
			// garbage iterations.
			for (long packetNumber = 0; buf.hasByteAt(scan); ++packetNumber )
			{
				scan=iterate(scan, packetNumber);
			}
		}
		catch (EOFException eof)
		{
			// EOF is the normal end of input.
			; // end of input
		}
		catch (IOException e0)
		{
			e0.printStackTrace();
		}
		catch (DecodeException e)
		{
			// A decode failure caused by EOF is also treated as the end of input.
			if (e.getCause() instanceof EOFException)
			{
				// end of input
			}
			else
			{
				e.printStackTrace();
			}
		}
		finally
		{
			// Postprocess is always fired, even after an error.
			firePostprocess();
		}
	}
	/**
	 * parses one {@link PESPacket} from the {@link ElementaryStreamProcessor#buf}
	 * (or passes a {@link BogusPacket} to the callbacks
	 * if the packet boundaries seem to be screwed up)
	 * @param scan starting byte offset of this iteration
	 * @param packetNumber serial number of this iteration
	 * @return where the scan should start next time
	 * @throws IOException on read errors
	 * @throws DecodeException on decode errors
	 */
	protected long iterate(long scan,long packetNumber)
	throws IOException,DecodeException
	{
		ShiftedSequence sub = new ShiftedSequence(buf , scan);
		// jump is the distance from scan to the next PES start code. For example, with scan 100
		// and a start code at 112, jump is 12: bytes 100..111 are reported as "lint" and the next
		// scan starts at 112.
		long jump = Util.findNextPESStartCode(sub,0);
		if (jump>0)
		{
			fireProcessGarbage(new BogusPacket(
					"lint"
					,null
					, new Subsequence(sub,0,jump)
					,packetNumber
			));
			return scan+jump; 
		}
		else
		{
			// Here jump is 0 or less, and the packet is parsed from scan+jump.
			long offset = scan+jump;
			sub = new ShiftedSequence(buf , offset);
			PacketInterpreter.Numbered numbered = MPEGElementaryStream.getPESPacket (null, sub, packetNumber, state);

			if (numbered instanceof PESPacket)
			{					
				PESPacket pkt = (PESPacket) numbered;
				fireProcessElementaryPacket(pkt);	
			}
			else
			{
				fireProcessGarbage(numbered);
			}
			// The packet or garbage length must be positive, or the next iteration would start at
			// the same offset.
			scan=offset+numbered.getLength();
		}
		
		return scan;
	}
	private void firePreprocess()
	{
		// Each callback runs in its own try, so an exception in one is printed and the rest still
		// run.
		ArrayList<ElementaryPacketScanner> copy = copyCallbacks();
		// guard callout
		for (ElementaryPacketScanner scanner : copy)
		{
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
	private void fireProcessElementaryPacket(PESPacket pkt)
	{
		ArrayList<ElementaryPacketScanner> copy = copyCallbacks();
		// guard callout
		for (ElementaryPacketScanner scanner : copy)
		{
			try
			{
				scanner.processElementaryPacket(pkt);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	private void fireProcessGarbage(PacketInterpreter.Numbered pkt)
	{
		ArrayList<ElementaryPacketScanner> copy = copyCallbacks();
		// guard callout
		for (ElementaryPacketScanner scanner : copy)
		{
			try
			{
				scanner.processElementaryGarbage(pkt);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	private void firePostprocess()
	{
		ArrayList<ElementaryPacketScanner> copy = copyCallbacks();
		// guard callout
		for (ElementaryPacketScanner scanner : copy)
		{
			try
			{
				scanner.postprocess();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
