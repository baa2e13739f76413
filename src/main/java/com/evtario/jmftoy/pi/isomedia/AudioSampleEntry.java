/*
 * A tree node for an audio sample entry whose decoder has already been built, which is how
 * BoxPacket.wrap creates it. Its readout is a text report followed by a hex view of the entry's
 * bytes.
 */
package com.evtario.jmftoy.pi.isomedia;

import com.evtario.jmftoy.decoders.isomedia.AudioSampleEntryDecoder;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class AudioSampleEntry
extends SampleEntry<AudioSampleEntryDecoder>
{

	public AudioSampleEntry(PacketInterpreter parent, long idx, AudioSampleEntryDecoder decoder)
	{
		super(parent, idx, decoder);
	}
	
	/**
	 * The report is built in this order: the title line, the shared sample-entry fields, then the
	 * channel count, sample size and sample rate read from the decoder.
	 */
	public Component getReadout()
	{
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n");
		msg.append(sampleEntryReport());
		msg.append(multiReport(dec, "channel count", "sample size", "sample rate"));
		return scrolledTextWithHex(msg, dec.buffer);
	}
	
	public String treeLabel() { return DESCRIPTION; }
	
	public static final String DESCRIPTION = "audio sample entry";

}
