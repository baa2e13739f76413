/*
 * A lazy list of ADTS frames and bogus packets, filled on demand from an ADTSIterator over the
 * buffer.
 */
package com.evtario.jmftoy.pi.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyListFromIterator;
import com.evtario.jmftoy.pi.PacketInterpreter;

public class LazyADTSList extends LazyListFromIterator<PacketInterpreter.Numbered> {

	public LazyADTSList(PacketInterpreter parent, ByteSequence buffer) {
		super(new ADTSIterator(parent, buffer));
	}

}
