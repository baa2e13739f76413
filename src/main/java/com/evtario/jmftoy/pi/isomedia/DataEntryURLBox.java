/*
 * A tree node for a data entry URL box built from an already decoded decoder. Because nothing is
 * decoded here, the constructor does not throw DecodeException.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.decoders.isomedia.DataEntryURLBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class DataEntryURLBox
extends FullBox<DataEntryURLBoxDecoder>
{
	
	public static final String DESCRIPTION = "data entry url box";
	
	public DataEntryURLBox(PacketInterpreter parent, long idx, DataEntryURLBoxDecoder dec)
	{
		super(parent, idx, dec);
	}
	
	public Component getReadout()
	{
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n");
		msg.append(fullBoxReport());
		// A null location is reported as a self-contained entry instead of a location line.
		if (dec.getLocation() == null) msg.append("(self-contained)\n");
		else msg.append(report(dec, "location"));
		return scrolledTextWithHex(msg, dec.buffer);
	}
	public String treeLabel() { return DESCRIPTION; }

}
