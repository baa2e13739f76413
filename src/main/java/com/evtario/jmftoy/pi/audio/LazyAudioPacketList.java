/*
 * A list view over MPEGAudioIterator results that pulls packets only as indexes are requested and
 * caches them in order. size works only after the source is exhausted.
 */
package com.evtario.jmftoy.pi.audio;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyPESList;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LazyAudioPacketList extends AbstractList<PacketInterpreter.Numbered> {

	MPEGAudioIterator src;
	List<PacketInterpreter.Numbered> packets;
	
	public LazyAudioPacketList(PacketInterpreter parent, ByteSequence buffer) {
		src=new MPEGAudioIterator(parent, buffer);
		packets=new ArrayList<PacketInterpreter.Numbered>();
	}

	@Override
	public PacketInterpreter.Numbered get(int index) {
		// With two packets cached, get(5) pulls four more. If the source runs out first,
		// IndexOutOfBoundsException is thrown.
		while (packets.size()<=index)
		{
			if (!src.hasNext())
				throw new IndexOutOfBoundsException();
			packets.add(src.next());
		}
		return packets.get(index);
	}

	@Override
	public int size() {
		// The size is unknown until the iterator is drained, so asking earlier throws
		// IllegalStateException.
		if (src.hasNext())
			throw new IllegalStateException("I forbid you to ask the size before we have finished iterating");
		return packets.size();
	}

	@Override
	public Iterator<PacketInterpreter.Numbered> iterator() {
		// Iteration is delegated to LazyPESList.LazyIterator over this list.
		return new LazyPESList.LazyIterator<>(this);
	}
}
