/*
 * Opens a copy of the input transport stream, runs every packet through `unBork`, then calls
 * `finishCopy` on the copy. `unBork` only edits the stuffing bytes of each packet's adaptation
 * field. It catches and prints any exception per packet, so the rest of the stream is still
 * processed.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileCopyByteSequence;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/** Rewrites any adaptation field stuffing byte that is not 0xFF
 * to 0xFF.
 */
public class UnBorkAdaptation
{
	/**
	 * Throwing here means the class cannot be instantiated, even by reflection.
	 */
	private UnBorkAdaptation()
		throws Exception
	{
		throw new Exception("utility class");
	}
	
	public static void main(String[] argv)
		throws IOException
	{
		// Exactly two arguments are needed: input path, then output path.
		if (argv.length != 2)
		{
			usage(System.err);
			throw new IllegalArgumentException("incorrect command-line arguments");
		}
		
		FileCopyByteSequence fbs = new FileCopyByteSequence(
			new File(argv[0]), new File(argv[1]));
		TransportPacketBag bag = new TransportPacketBag(fbs);
		
		unBork(bag);
		
		// Called only after the whole bag has been walked, so every stuffing edit precedes it.
		fbs.finishCopy();
	}
	
	public static void unBork(Iterable<MPEGTransportPacketDecoder> bag)
	{		
		for (MPEGTransportPacketDecoder pkt : bag)
		{
			try
			{
				TransportPacketAdaptationDecoder adaptation = pkt.getAdaptation();
				if (adaptation != null)
				{
					ByteSequence stuffing = adaptation.getStuffing();
					// `hasByteAt` bounds the loop, so empty stuffing means no iterations; the cast
					// `(byte) -1` has the bit pattern 0xFF.
					for (int i=0 ; stuffing.hasByteAt(i) ; i++)
						if (stuffing.getUnsignedByte(i) != 0xFF)
							stuffing.setByte(i, (byte) -1);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}			
		}
	}
	
	public static void usage(PrintStream pw)
	{
		pw.println("Usage: \n  java " + UnBorkAdaptation.class.getName()
			+ " in.mpeg out.mpeg");
	}
	
}
