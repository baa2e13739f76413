package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.CachingIterator;

import java.util.Iterator;

/** 
 * A GrepIterator passes thru only those elements of the underlying which satisfy
 * a Predicate; a filter upon the Iterator, written in the grand old UNIX tradition.
 */

public class GrepIterator<T>
extends CachingIterator<T> {
    protected Iterator<T> under;
    protected Predicate<T> pred;
    
    public interface Predicate<S> {
        public boolean predicate(S x);
    }

    public GrepIterator(Iterator<T> under,Predicate<T> pred) {
        this.under = under;
        this.pred  = pred;
    }    

    /** Template method. Return the next element of the
     * underlying iterator which satisfies the predicate,
     * or null when the underlying iterator is exhausted.
     */
    protected T manufactureForCache() {
        // One call may consume many underlying elements. A null element that passes the predicate
        // returns the same null as exhaustion.
        while (under.hasNext()) {
            T x = under.next();
            if (pred.predicate(x)) return x;
        }
        return null;
    }
}
