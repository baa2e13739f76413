/*
 * Leaf node for one LATM frame. The constructor decodes the bytes with LATMFrameDecoder and throws
 * DecodeException if they are rejected. The node's length and readout come from that decoder, and
 * LATMIterator advances its cursor by that length.
 */
package com.evtario.jmftoy.pi.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.audio.LATMFrameDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class LATMFrame extends LeafPacketInterpreter implements PacketInterpreter.Numbered {
	public static final String DESCRIPTION="LATM frame";

	LATMFrameDecoder dec;
	long packetNumber;
	
	public LATMFrame(TreeNode parent, ByteSequence buffer, long packetNumber) throws DecodeException {
		super(parent);
		dec=new LATMFrameDecoder(buffer);
		this.packetNumber=packetNumber;
	}

	@Override
	public long getIndex() {
		// The index is the packet number that the iterator assigned when it made this frame.
		return packetNumber;
	}

	@Override
	public long getLength() {
		return dec.getLength();
	}

	public Component getReadout()
	{
		StringBuffer msg=new StringBuffer();
		msg.append("LATM frame\n===\n");
		msg.append(
				report(dec, "frame length")
				);
		// The readout holds only the frame length field and a hex dump of the decoder's buffer.
		return scrolledTextWithHex(msg, dec.buffer);
	}

	@Override
	public String treeLabel()
	{
		return "LATM frame";
	}
	
}
