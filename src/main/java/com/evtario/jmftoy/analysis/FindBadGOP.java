package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.video.GOPHeader;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TransportPacketBag;
import com.evtario.jmftoy.seeker.VideoPacketIterator;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

/**
 * looks for invalid GOP headers:
 * bit 44 should be 1 and bits 59..63 should all be 0
 * 
 *
 */
public class FindBadGOP
{
	public static interface Callback
	{
		void foundBad(GOPHeader hdr,String msg);
	}
	Callback callback;
	final int videoPID;
	/**
	 * Holds this PID's last payload-start packet while it waits for a continuation packet; null
	 * when nothing is held.
	 */
	MPEGTransportPacketDecoder firstHalf = null; 
	/**
	 * CTOR
	 * @param videoPID identified PID for MPEG video stream (see {@link PictureHunter#findVideoPID})
	 * @param callback algorithm (single method {@link Callback#foundBad}) for events 
	 */
	public FindBadGOP(int videoPID,Callback callback)
	{
		this.videoPID=videoPID;
		this.callback = callback;
	}
	/**
	 * main entry point for scanning ; use like this:
	 * <pre>FindBadGOP scanner = new FindBadGOP(videoPID,new Callback()...);
	 * TransportPacketBag bag = new TransportPacketBag(fileByteSequence);
	 * for (MPEGTransportPacketDecoder pkt:bag)
	 * {
	 * scanner.process(pkt);
	 * }
	 * </pre>
	 * @param pkt transport packet to scan
	 * @throws DecodeException if the packet can't be decoded
	 * @throws IOException if reading the packet fails
	 * @see TransportPacketBag#iterator()
	 */
	public void process(MPEGTransportPacketDecoder pkt)
	throws DecodeException,IOException
	{
		if (videoPID != pkt.getPID())
		{
			return;
		}
		if (!pkt.hasPayload())
		{
			return;
		}
		// A new payload start means the held packet got no continuation, so it is checked on its
		// own before being replaced.
		if (pkt.getPayloadUnitStartIndicator())
		{
			if (null!=firstHalf)
			{
				checkIfBad(firstHalf.getPayloadBuffer());
			}
			firstHalf=pkt;
		}
		else
		{
			// Only the first continuation after a start is joined and checked. Later ones find
			// firstHalf null and are skipped.
			if (null!=firstHalf)
			{
				FrankensteinByteSequence fbs = new FrankensteinByteSequence();
				fbs.add(firstHalf.getPayloadBuffer());
				fbs.add(pkt.getPayloadBuffer());
				checkIfBad(fbs);
				firstHalf=null;
			}
		}
	}
	public void checkIfBad(ByteSequence buf)
	{
		VideoPacketIterator iter = new VideoPacketIterator(buf,null,new MPEGVideoStream.State(),null);
		while (iter.hasNext())
		{
			PacketInterpreter pi = iter.next();
			if (pi instanceof GOPHeader)
			{
				GOPHeader gop = (GOPHeader) pi;
				// Bit 44 is the marker bit, which must be 1.
				if (! gop.decoder.bit(44))
				{
					callback.foundBad(gop,"marker bit 44 should be 1");
				}
				// Reads the 5 bits from 59 to 63, which must all be 0.
				if (0!=gop.decoder.integer(59,5))
				{
					callback.foundBad(gop,"bits 59..63 of GOP header should be 0");
				}
			}
		}
	}
	
	public static void main(String[] argv)
	throws IOException
	{
		PrintWriter pw = new PrintWriter(JTextAreaWritable.jigger("bad GOP bits"));
		RandomAccessFile raf = new RandomAccessFile(argv[0], "r");
		try
		{
			FileByteSequence fbs = new FileByteSequence(raf , argv[0]);
			TransportPacketBag bag = new TransportPacketBag(fbs);

			int videoPID = PictureHunter.findVideoPID(bag,1000000);
			FindBadGOP scanner = new FindBadGOP(videoPID,new Callback()
			{
				public void foundBad(GOPHeader hdr, String msg)
				{
					String pre="";
					try
					{
						// Packet number where the GOP header's buffer begins; without one, the
						// message gets no prefix.
						Long idx = MPEGTransportPacket.lookupPacketNumber(hdr.decoder.buffer);
						if (idx!=null)
						{
							pre="in PES payload starting in #"+idx+": ";
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					pw.println(pre+msg);
				}
			});
			// A packet that fails to decode is printed, and the scan goes on with the next packet.
			for (MPEGTransportPacketDecoder pkt:bag)
			{
				try
				{
					scanner.process(pkt );
				}
				catch (DecodeException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (IOException e)
		{
			// I/O and runtime errors are written to the window too, then rethrown.
			e.printStackTrace(pw);
			throw e;
		}
		catch (RuntimeException e)
		{
			e.printStackTrace(pw);
			throw e;
		}
		finally
		{
			// Always marks the end of the scan and closes the file.
			pw.println("scan complete");
			raf.close();
		}
	}
}
