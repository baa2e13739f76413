package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.SliceDataDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

/**
 *  The SliceData packet type.
 */
public class SliceData 
extends LeafPacketInterpreter
{
	/**
	 * All parsing happens in the decoder's constructor. This class only displays the result.
	 */
	SliceDataDecoder dec;

	/** description : text to display for the node */
	public static final String DESCRIPTION = "slice_data";

	/**
	 * Standard simple constructor.
	 * 
	 * @param parent parent in the PacketInterpreter hierarchy
	 * @param buffer data sequence of the packet
	 * @param bitShift the bitshift carried in from the slice header
	 * @param skip the NAL packet list decoding state
	 */
	public SliceData(
			PacketInterpreter parent, 
			ByteSequence buffer, 
			int bitShift,
			LazyNALPacketList.State skip
			)
	throws DecodeException
	{
		super( parent );
		// bitShift tells the decoder where slice data starts relative to the end of the slice
		// header in this buffer.
		this.dec = new SliceDataDecoder( buffer, bitShift, skip );
	}
	
	/** 
	 * return the buffer
	 */
	public ByteSequence getBuffer()
	{
		return dec.buffer;
	}
	
	public long getLength()
	{
		// The length comes from the decoder's buffer, not from any parsed slice content.
		return getBuffer().getLength();
	}
	
	/**
	 *  return a component which describes the packet.
	 *  
	 */
	public Component getReadout()
	{
		String msg = DESCRIPTION;
		// Only the label and the hex dump are shown. The partitions mark decoded regions in the
		// hex.
		return scrolledTextWithHex( msg, getBuffer(), dec.partitions );
	}
	
	/** return description */
	public String treeLabel()
	{
		return DESCRIPTION;
	}
}
