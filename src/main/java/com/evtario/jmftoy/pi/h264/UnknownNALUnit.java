package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.NALUnitDecoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

/**
 * Decoder for a NAL unit with unknown type
 * 
 */
public class UnknownNALUnit extends NALUnitDecodable<NALUnitDecoder>
{
	/** standard simple constructor
	 * @param parent parent TreeNode
	 * @param buffer buffer object for this element
	 */
	public UnknownNALUnit( TreeNode parent, ByteSequence buffer )
	throws DecodeException
	{
		// The generic decoder reads only the common NAL header fields, since the payload type is
		// not understood.
		super( parent, new NALUnitDecoder( buffer ) );
	}
	
	/** 
	 * return a swing component for displaying this packet.
	 */
	public Component getReadout()
	{
		StringBuffer msg = new StringBuffer();
		msg.append( "NAL unit\n==\n" );
		msg.append( basicNALParameters( dec ) );
		// No partitions are passed here, unlike the typed readouts, so the hex shows no decoded
		// regions.
		return scrolledTextWithDoubleHex( msg.toString() );
	}
	
	public String treeLabel()
	{
		return 
		"NAL unit [" +
		interpretNalUnitType( dec.getNalUnitType() ) + ']';
	}
	
	/**
	 * helper function for reporting the items common to all NAL units
	 * @param dec the NALUnitDecoder for this packet type
	 * @return a display string with the common items, ending in a newline
	 */
	public static String basicNALParameters( NALUnitDecoder dec )
	{
		// The result always ends in a newline, so callers such as SequenceParameterSet can
		// concatenate report lines directly after it.
		return
report( dec, "nal ref idc" ) +
"nal unit type : " + dec.getNalUnitType() +
" means " + interpretNalUnitType( dec.getNalUnitType() ) + '\n';
	}
}
