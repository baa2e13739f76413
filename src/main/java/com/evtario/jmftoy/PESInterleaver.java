/*
 * Merges several packet iterators into one stream of PES packets ordered by logical DTS. pesCache
 * holds one pending PES packet per source, refilled by harvest, which skips non-PES items; each
 * call returns the cached packet with the smallest DTS and replaces it from the same source.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.util.Iterator;
import java.util.List;

public class PESInterleaver extends CachingIterator<PESPacket> implements Iterator<PESPacket> {

	protected Iterator<PacketInterpreter.Numbered>[] sources;
	protected PESPacket[] pesCache;

	public PESInterleaver(List<Iterator<PacketInterpreter.Numbered>> sourceList) {
		sources = sourceList.toArray(new Iterator[sourceList.size()]);
		pesCache = new PESPacket[sources.length];
	}

	@Override
	protected PESPacket manufactureForCache() {
		for (int i = 0; i < pesCache.length; i++) {
			if (pesCache[i] == null) {
				pesCache[i] = harvest(sources[i]);
			}
		}

		PESPacket rval = null;
		int chosen = -1;

		for (int i = 0; i < pesCache.length; i++) {
			PESPacket pesPacket = pesCache[i];

			if (null != pesPacket) {
				try {
					TimeStamp dts = pesPacket.decoder.getLogicalDTS();
					if (dts != null) {
						if (rval == null) {
							rval = pesPacket;
							chosen = i;
						} else if (dts.lt(rval.decoder.getLogicalDTS())) {
							rval = pesPacket;
							chosen = i;
						}
					} else {
						// A packet with no DTS, or whose DTS fails to decode, cannot be ordered,
						// so it is returned at once, ahead of any packet still waiting with a DTS.
						pesCache[i] = harvest(sources[i]);
						return pesPacket;
					}
				} catch (DecodeException e) {
					e.printStackTrace();
					pesCache[i] = harvest(sources[i]);
					return pesPacket;
				}
			}
		}

		debugPrint("chose stream #" + chosen); //$NON-NLS-1$

		// chosen stays -1 only when every source is exhausted, and rval is then null.
		if (chosen >= 0) {
			pesCache[chosen] = harvest(sources[chosen]);
		}

		return rval;
	}

	public static void debugPrint(String msg) {
	}

	public static PESPacket harvest(Iterator<PacketInterpreter.Numbered> iter) {
		while (iter.hasNext()) {
			PacketInterpreter.Numbered candidate = iter.next();
			if (candidate instanceof PESPacket) {
				return (PESPacket) candidate;
			}
		}
		return null;
	}
}
