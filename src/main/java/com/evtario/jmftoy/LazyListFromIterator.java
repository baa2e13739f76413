package com.evtario.jmftoy;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <P>Presents an {@link java.util.Iterator} as a {@link java.util.List}.</P>
 *
 * <P>Elements are pulled from the iterator only as {@link #get(int)}
 * needs them; {@link #size()} drains the whole iterator.</P>
 *
 */
public
class LazyListFromIterator<T> extends AbstractList<T>
{
    Iterator<T> iterator;
    ArrayList<T> packets = new ArrayList<T>();

    public LazyListFromIterator( Iterator<T> iterator ) {
        this.iterator = iterator;
    }

    public
    synchronized T get( int index ) {
        // Pulls only enough elements to reach index. Past the end, ArrayList.get throws
        // IndexOutOfBoundsException, which LazyIterator and isEmpty use to detect the end.
        while( index >= packets.size() && iterator.hasNext() ) {
            packets.add( iterator.next() );
        }
        return packets.get( index );
    }

    public
    synchronized int size() {
        // Prints a trace for each caller that forces a full drain.
        if( iterator.hasNext() ) {
            new Exception( "LazyListFromIterator.size()" ).printStackTrace();
        }
        try {
            while( iterator.hasNext() ) {
                packets.add( iterator.next() );
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return packets.size();
    }

    public
    Iterator<T> iterator() {
        return new LazyPESList.LazyIterator<T>( this );
    }

    public
    boolean isEmpty() {
        // Tests only the first element instead of calling size(), which would drain the iterator.
        try { this.get(0); return false; } catch( IndexOutOfBoundsException e ) { return true; }
    }
}
