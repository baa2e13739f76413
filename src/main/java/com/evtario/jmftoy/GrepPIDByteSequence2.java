/*
 * Presents the payloads of every transport packet with one PID as a single lazily built byte
 * sequence. Each anotherBuffer call resumes at the cursor, returns the payload of the next
 * matching packet, and signals the end of data with EOFException.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.seeker.LazyByteSequence;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class GrepPIDByteSequence2 extends LazyByteSequence
{
	protected int PID;
	protected List<? extends PacketInterpreter> bag;
	protected int cursor = 0;
	
	public GrepPIDByteSequence2(List<? extends PacketInterpreter> bag, int PID)
	{
		this.bag = bag;
		this.PID = PID;
	}

	protected ByteSequence anotherBuffer() throws IOException
	{
		try
		{
			while (true)
			{
				// The cursor advances past every packet read, matching or not, so a later call
				// never revisits a packet.
				PacketInterpreter pi = bag.get(cursor++);
		
				if (pi instanceof MPEGTransportPacket)
				{
					MPEGTransportPacket pkt = (MPEGTransportPacket)pi;
					// Packets with the PID but no payload, such as those carrying only adaptation
					// fields, are skipped.
					if (pkt.getPID() == PID &&
						pkt.decoder.hasPayload())
					{
						return pkt.payload.getBuffer();
					}
				}
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			// Running off the end of the list is turned into the EOFException that marks the end
			// of the sequence.
			throw new EOFException(e.getMessage());
		}
	}

	public static void main(String argv[]) throws IOException
	{
		TransportPacketList bag = new TransportPacketList(null,new FileByteSequence(new RandomAccessFile(argv[0],"r"),argv[0]));
		int pid = Integer.parseInt(argv[1]);
		GrepPIDByteSequence2 x = new GrepPIDByteSequence2(bag,pid);
		long scan = 0;
		// Counts bytes by probing one offset at a time, then prints getLength for comparison.
		while (x.hasByteAt(scan))
			++scan;
		System.out.println(" length : "+scan);
		System.out.println(" .getLength() = "+x.getLength());
	}
}
