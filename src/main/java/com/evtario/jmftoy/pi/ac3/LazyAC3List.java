package com.evtario.jmftoy.pi.ac3;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyListFromIterator;
import com.evtario.jmftoy.pi.PacketInterpreter;

/**
 * List of PacketInterpreter objects
 */
public class LazyAC3List extends LazyListFromIterator<PacketInterpreter.Numbered> {

	/**
	 * Wrap this around at least a few megabytes of solid AC-3 elementary stream
	 */
	public LazyAC3List(ByteSequence buffer, PacketInterpreter parent) {
		// Items are produced on demand by AC3Iterator, and every item gets parent as its tree
		// parent.
		super(new AC3Iterator(buffer, parent));
	}


	@Override public String toString() {
		return "LazyAC3List"; //$NON-NLS-1$
	}

}
