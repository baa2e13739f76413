/*
 * Groups SEI units from a packet stream into batches between slices that carry poct0, and yields
 * one batch per call. Each batch collected after the first such slice goes to
 * PictureSequenceQueue.process together with the picOrderCntLsb of the slice that preceded it.
 * When the base iterator runs out, the queue is drained.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PictureSequenceQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SEIReorderedIterator extends CachingIterator<List<SEI>> {

	public SEIReorderedIterator(Iterator<PacketInterpreter> base) {
		this.base = base;
	}

	private Iterator<PacketInterpreter> base;

	protected final PictureSequenceQueue<List<SEI>> queue = new PictureSequenceQueue<>();
	/**
	 * picOrderCntLsb of the latest slice with poct0. It stays null until the first such slice, so
	 * the SEI units gathered before that slice are returned as they are, without passing through
	 * the queue.
	 */
	Long tr = null;

	@Override
	protected List<SEI> manufactureForCache() {

		List<SEI> multi = new ArrayList<SEI>();
		PacketInterpreter pi;
		while (base.hasNext()) {
			pi = base.next();
			if (pi instanceof NALSlice) {
				NALSlice slice = (NALSlice) pi;
				if (null != slice.sliceHeader.dec.poct0) {
					if (null != tr) {
						// The current list is handed to the queue, and whatever the queue returns
						// becomes the candidate batch.
						multi = queue.process(tr, multi);
					}
					tr = slice.sliceHeader.dec.poct0.picOrderCntLsb;
					// An empty or null result yields nothing for this slice, and collecting
					// restarts with a fresh list.
					if (null != multi && multi.size() > 0) {
						return multi;
					} else {
						multi = new ArrayList<SEI>();
						continue;
					}
				}
				// Slices without poct0 neither close a batch nor change tr.
				continue;
			}
			if (pi instanceof SEI)
				multi.add((SEI) pi);

		}

		// Reached only when the base iterator is exhausted.
		return queue.drain();
	}

}
