package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.isomedia.CopyrightBoxDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

/**
 * Full box holding a language and a notice, shown after the full-box header together with a hex
 * dump.
 */
public class CopyrightBox
extends FullBox<CopyrightBoxDecoder>
{
	
	public CopyrightBox(PacketInterpreter parent, ByteSequence buffer, long packetIndex)
	throws DecodeException
	{
		super(parent, packetIndex, new CopyrightBoxDecoder(buffer));
	}
	
	public Component getReadout()
	{
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n");
		msg.append(fullBoxReport());
		msg.append(multiReport(dec, "language", "notice"));
		return scrolledTextWithHex(msg, dec.buffer);
	}
	
	public String treeLabel() { return DESCRIPTION; }
	
	public static final String DESCRIPTION = "copyright box";
}
