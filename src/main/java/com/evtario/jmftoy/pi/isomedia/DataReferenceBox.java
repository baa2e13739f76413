/*
 * A tree node for a data reference box. Its entries are decoded by the box's decoder and then
 * wrapped here as child nodes.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.DataReferenceBoxDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Set;

public class DataReferenceBox
extends FullBox<DataReferenceBoxDecoder>
{
	
	public DataReferenceBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex, Set<Long> unrecognizedBoxTypes)
	throws DecodeException
	{
		super(parent, packetIndex, new DataReferenceBoxDecoder(buffer, unrecognizedBoxTypes));
		// Children are built eagerly, one per entry from 0 to entry count minus 1. Each child's
		// index is the position of its entry.
		children = new ArrayList<PacketInterpreter.Numbered>();
		for (int i = 0; i < dec.getEntryCount(); ++i)
		{
			children.add(wrap_(dec.getDataEntryBox(i), i));
		}
	}
	
	// Falls back to a placeholder node when an entry has no decoder.
	private PacketInterpreter.Numbered wrap_(CommonDecoder dec, long idx)
	{
		if (dec == null) return new BogusPacket("NYI", this, getBuffer(), idx);
		return wrap(dec, idx, this);
	}
	
	public Component getReadout()
	{
		StringBuffer msg = new StringBuffer();
		msg.append("data reference box\n===\n" + fullBoxReport());
		msg.append(report(dec, "entry count"));
		return scrolledTextWithHex(msg, dec.buffer);
	}
	
	public String treeLabel() { return DESCRIPTION; }
	
	public static final String DESCRIPTION = "data reference box"; 

}
