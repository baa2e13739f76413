/*
 * A lazy list of LATM frames and bogus packets, pulled on demand from a LATMIterator over the
 * buffer.
 */
package com.evtario.jmftoy.pi.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyListFromIterator;
import com.evtario.jmftoy.pi.PacketInterpreter;

public class LazyLATMList extends LazyListFromIterator {

	public LazyLATMList(PacketInterpreter parent, ByteSequence buffer) {
		super(new LATMIterator(parent, buffer));
	}

}
