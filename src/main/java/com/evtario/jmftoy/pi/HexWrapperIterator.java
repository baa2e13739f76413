package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;

import java.util.Iterator;

/**
 * An iterator that takes a base
 * iterator of byte sequences and turns it into hex dumps.
 */
public class HexWrapperIterator extends CachingIterator<PacketInterpreter.Numbered> {
    Iterator<ByteSequence> base;
    int packetIndex_ = 0;

    public HexWrapperIterator(Iterator<ByteSequence> base) {
	this.base = base;
    }

	@Override
	protected PacketInterpreter.Numbered manufactureForCache() {
		// Yields null once base has no more sequences.
		if (!base.hasNext())
			return null;
		else {
			ByteSequence buffer = base.next();
			// Numbering starts at 0 and counts only sequences taken from base. The new node gets
			// no parent.
			final int packetIndex = packetIndex_++;
			return new HexDump("sample " + packetIndex, "", null, buffer, packetIndex);
		}
	}
}
