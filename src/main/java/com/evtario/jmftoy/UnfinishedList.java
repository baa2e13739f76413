/*
 * A list a producer fills with `add` and ends with `close`, while readers block until the element
 * they want arrives or the list is closed. Every wait uses the list's own monitor and is woken by
 * the `notifyAll` in `add` and `close`. `size` only answers after `close`.
 */
package com.evtario.jmftoy;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Length is currently unknown; end may come at any time.
 */
public class UnfinishedList<T> extends AbstractList<T> implements List<T> {
    protected List<T> soFar = new ArrayList<T>();
    /**
     * Nothing shown resets `closed` once it is true, so after `close` the list behaves as a
     * fixed-size list.
     */
    protected boolean closed = false;

    /**
     * This waits in 60-second slices and checks again each time. After `close` it falls through to
     * the plain lookup, which throws IndexOutOfBoundsException for an index past the end.
     */
    public synchronized T get(int index) {
        while (!closed) {
            if (index < soFar.size()) {
                return soFar.get(index);
            } else {
                try {
                    wait(60 * 1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return soFar.get(index);
    }

    public int size() {
        if (closed) {
            return soFar.size();
        } else {
            // Until `close`, the count could still grow, so no size is reported.
            throw new UnsupportedOperationException("size() is ephemeral"); //$NON-NLS-1$
        }
    }

    public Iterator<T> iterator() {
        return new MyIterator();
    }

    public synchronized boolean add(T x) {
        soFar.add(x);
        notifyAll();
        return true;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    private class MyIterator implements Iterator<T> {
        /**
         * Each iterator keeps its own cursor, so several readers can each walk the whole list.
         */
        int cursor = 0;
        public boolean hasNext() {
            synchronized (UnfinishedList.this) {
                // Unlike `get`, this waits with no timeout and relies entirely on `add` or `close`
                // to wake it.
                while (cursor >= soFar.size()) {
                    if (closed) {
                        return false;
                    } else {
                        try {
                            UnfinishedList.this.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                return true;
            }
        }
        public T next() {
            synchronized (UnfinishedList.this) {
                while (cursor >= soFar.size()) {
                    if (closed) {
                        throw new NoSuchElementException();
                    } else {
                        try {
                            UnfinishedList.this.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // The cursor moves forward only when an element is actually returned.
                return soFar.get(cursor++);
            }
        }
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
