package com.evtario.jmftoy;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A CachingIterator is in charge of manufacturing objects, generally one at a time, given whatever context was needed to create it.
 */
public abstract class CachingIterator<T> implements Iterator<T> {

	/**
	 * Holds one item made ahead by hasNext. Null means nothing is held, so null cannot be a real
	 * item.
	 */
	private T cache = null;

	public boolean hasNext() {
		maybeFillCache();
		return (cache != null);
	}
	protected void maybeFillCache() {
		if (cache == null) cache = manufactureForCache();
	}
	/**
	 * @return the next item, or null at end.
	 */
	protected abstract T manufactureForCache();
	/**
	 * Repeated hasNext calls do not consume. next clears the cache so the following call makes a
	 * fresh item.
	 */
	public T next() {
		maybeFillCache();
		if (cache == null) throw new NoSuchElementException("end of items"); //$NON-NLS-1$

		T rval = cache;
		cache = null;
		return rval;
	}
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
