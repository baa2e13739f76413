/*
 * Reads the picture size of one MPEG video stream from a transport packet bag. getSimpleState
 * walks the stream's packets from offset 0, parsing the first sequence header and any sequence
 * extensions into a fresh MPEGVideoStream.State. Both public methods read their width and height
 * from that state; one also applies the aspect ratio through GOP. main finds the video PID and
 * stream ID in a file and prints the raw size.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.SequenceExtension;
import com.evtario.jmftoy.pi.video.SequenceHeader;
import com.evtario.jmftoy.seeker.GOP;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TransportPacketBag;
import com.evtario.jmftoy.seeker.VideoPacketIterator;

import java.awt.Dimension;
import java.io.IOException;
import java.io.RandomAccessFile;

public class GetVideoStats
{
	/**
	 * Throws so that the class can never be instantiated, even by reflection.
	 */
	private GetVideoStats() throws Exception
	{
		throw new Exception("utility class");
	}
	
	/**
	 * return the specified video stream picture size.
	 */
	public static Dimension getPictureSize(TransportPacketBag bag,
										   int PID,int streamID)
	{
		MPEGVideoStream.State state = getSimpleState(bag,PID,streamID);
		return new Dimension(state.getHorizontalSize(),state.getVerticalSize());
	}

	/**
	 * return the specified video stream picture size, adjusted for its aspect ratio.
	 */
	public static Dimension getAdjustedPictureSize(TransportPacketBag bag,
										   int PID,int streamID)
	{
		MPEGVideoStream.State state = getSimpleState(bag,PID,streamID);
		// Combines the coded width and height with the sequence header's aspect ratio field.
		return GOP.aspectAdjustedSize(state.getHorizontalSize(),
									  state.getVerticalSize(),
									  state.aspectRatioInformation);
	}
	/**
	 * get initial state
	 */
	private static MPEGVideoStream.State getSimpleState(TransportPacketBag bag,int PID,int streamID)
	{
		VideoPacketIterator vpi = VideoPacketIterator.for_(bag,PID,streamID,0L); 

		MPEGVideoStream.State state = new MPEGVideoStream.State();
		{
			// Marks that the first sequence header has been parsed, which changes what later
			// headers mean.
			boolean foundSeqHdr = false;  
			// If no sequence header turns up before the packets run out, the state is returned as
			// newly constructed.
			while (vpi.hasNext())
			{
				PacketInterpreter pkt = vpi.next();
				
				if (pkt instanceof SequenceHeader)
				{
					if (!foundSeqHdr)
					{
						state.parse(((SequenceHeader)pkt).decoder);
						
						foundSeqHdr = true;
					}
					else
					{
						// a second sequence header ends the scan
						break;
					}
				}
				else if (pkt instanceof SequenceExtension)
				{
					// Extensions are parsed wherever they appear, even before the first sequence
					// header.
					state.parse(((SequenceExtension)pkt).decoder);
				}
				else if (pkt instanceof PictureHeader && foundSeqHdr)
				{
					// The first picture after a sequence header ends the scan, since its header
					// and extensions have been read by then.
					break;
				}
			}
		}
		return state;
	}
	
	/** test */
	public static void main(String argv[]) throws IOException
	{
		{
			String fname = argv[0];
			FileByteSequence fbs = new FileByteSequence(new RandomAccessFile(fname,"r"), fname);
	
			int PID = PictureHunter.findVideoPID(new TransportPacketList(null,fbs), 20000);
	
			int streamID = PictureHunter.findVideoStream(new TransportPacketBag(fbs),PID);
			
			Dimension sz = getPictureSize(new TransportPacketBag(fbs),PID,streamID);

			System.out.println("video size : "+sz);
		}
	}
}
