package com.evtario.jmftoy.pi.video;

import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PictureSequenceQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * groups the UserData packets of each picture into lists and yields them in temporal
 * reference order. PictureHeader-s delimit the pictures: when one is seen, the UserData
 * collected so far is handed to the queue under the previous temporal reference. When the
 * inner iterator is exhausted, whatever remains in the queue is drained.
 */
public class UserDataListReorderedIterator extends CachingIterator<List<UserData>> {

	/** the iterator of packet interpreters from which UserData and PictureHeader-s are taken */
	protected final Iterator<PacketInterpreter> base;

	/** reorders the per-picture lists by temporal reference */
	protected final PictureSequenceQueue<List<UserData>> queue = new PictureSequenceQueue();

	/** temporal reference of the most recently seen picture header */
	Integer tr = null;

	public UserDataListReorderedIterator(Iterator<PacketInterpreter> base) {
		super();
		this.base = base;
	}

	/**
	 * Returns one picture's UserData list in temporal-reference order, or null when nothing is
	 * left. UserData seen before the first picture header stays in multi and is filed under that
	 * header's reference.
	 */
	protected List<UserData> manufactureForCache() {
		List<UserData> multi = new ArrayList<UserData>();

		while(base.hasNext()) {
			PacketInterpreter pi = base.next();

			if(pi instanceof PictureHeader) {
				PictureHeader ph = (PictureHeader) pi;
				if(null!=tr) {
					// The queue either holds the list (returns null) or releases one. An empty
					// release is reused to collect the next picture.
					multi = queue.process(tr, multi);
					if(multi==null) {
						multi = new ArrayList<UserData>();
					} else {
						if(multi.size()>0) {
							// Updated before returning so the UserData that follows is filed under
							// this header.
							tr = ph.decoder.getTemporalReference();
							return multi;
						}
					} 
				}
				tr = ph.decoder.getTemporalReference();
				continue;
			} else if(pi instanceof UserData) {
				multi.add( (UserData) pi );
				continue;
			} else {
				continue;
			}
		}

		// Once the inner iterator is exhausted, the last picture's list is handed to the queue, then
		// each further call drains the queue; an empty drain yields null.
		if(null!=tr) {
			multi = queue.process(tr, multi);
			tr = null;
			if(multi!=null && multi.size()>0) {
				return multi;
			}
		}
		multi = queue.drain();
		if(null==multi || multi.size() == 0) {
			return null;
		} else {
			return multi;
		}
	}
	
}
