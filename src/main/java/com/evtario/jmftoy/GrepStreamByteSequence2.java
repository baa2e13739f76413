/*
 * Wraps an iterator of packets as one byte sequence made of the payloads for a single stream ID.
 * PESPacket and Packet11172 objects are both read; any other packet, and any packet of another
 * stream, is passed over.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.Packet11172;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.seeker.LazyByteSequence;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;

/**
 * merges all the PES packets of a single stream (video / audio) into a sequence.
 */
public class GrepStreamByteSequence2 extends LazyByteSequence
{
	int streamID;
	Iterator iter;
	
	public GrepStreamByteSequence2(int streamID,Iterator pesPackets)
	{
		this.streamID = streamID;
		iter = pesPackets;
	}

	protected ByteSequence anotherBuffer() throws IOException
	{
		while (iter.hasNext())
		{
			// The raw iterator gives no element type, so a non-PacketInterpreter element fails
			// here with ClassCastException.
			PacketInterpreter pi = (PacketInterpreter)iter.next();
			
			if (pi instanceof PESPacket)
			{
				PESPacket pkt = (PESPacket)pi;
				if (streamID == pkt.getStreamID())
				{
					return pkt.getPayloadBuffer();
				}
			}
			else if (pi instanceof Packet11172)
			{
				Packet11172 pkt = (Packet11172)pi;
				if (streamID == pkt.getStreamID())
				{
					return pkt.dec.getPayloadBuffer();
				}
			}
		}
		// The iterator is spent, so no more bytes exist for this stream.
		throw new EOFException("ran out of PES packets");
	}
}
