/*
 * Shows a decoded time signal command as a tree leaf whose readout holds only its PTS time, above
 * a hex view of the decoder's buffer. It does not implement NestableReport, so the enclosing
 * section's readout does not repeat this field.
 */
package com.evtario.jmftoy.pi.scte35;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.scte35.TimeSignalDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.Component;

public class TimeSignal extends LeafPacketInterpreter {

	private TimeSignalDecoder dec;
	public static final String DESCRIPTION="time signal";
	
	public TimeSignal(PacketInterpreter parent, TimeSignalDecoder dec) {
		super(parent);
		this.dec=dec;
	}

	public long getLength() {
		return getBuffer().getLength();
	}

	public Component getReadout() {
		StringBuffer msg=new StringBuffer("time signal\n==\n");
		msg.append(report(dec, "PTS time"));
		return scrolledTextWithHex(msg, getBuffer());
	}

	private ByteSequence getBuffer() {
		return dec.buffer;
	}

	@Override
	public String treeLabel() {
		return DESCRIPTION;
	}
}
