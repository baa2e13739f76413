/*
 * Presents PES packets as a lazy list, built either by parsing a raw byte buffer or by pulling one
 * PID's payloads out of transport packets. Each constructor hands its iterator to
 * LazyListFromIterator, which pulls elements only as get needs them. LazyIterator walks any such
 * list by index and is shared by the other lazy lists.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.EOFException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.tree.TreeNode;

public
class LazyPESList extends LazyListFromIterator<PacketInterpreter.Numbered> {

    public LazyPESList( TreeNode parent, ByteSequence buffer ) {
        super( new PESIterator( parent, buffer ) );
    }

    public LazyPESList( TreeNode parent, Iterable<?> transport, int pid ) {
        super( new PESIterator2( parent, transport, pid ) );
    }

    // Iterates a lazy list by index; the end of the list is detected
    // through IndexOutOfBoundsException rather than size().
    public static
    class LazyIterator<T> implements Iterator<T> {
        int cursor = 0;
        private List<T> list;
        public LazyIterator( List<T> list ) {
            this.list = list;
        }
        /**
         * Probing get(cursor) may make the underlying lazy list parse further; an
         * IndexOutOfBoundsException means the list has ended.
         */
        public boolean hasNext() {
            try {
                list.get( cursor );
                return true;
            } catch( IndexOutOfBoundsException e ) {
                return false;
            }
        }
        public T next() {
            try {
                return list.get( cursor++ );
            } catch( IndexOutOfBoundsException e ) {
                // Running past the end is reported as NoSuchElementException, as the Iterator
                // contract requires.
                throw new NoSuchElementException( "ran out of elements" );
            }
        }
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public
    String toString() {
        return "LazyPESList";
    }

    public int firstStreamID() throws EOFException {
        // Elements that are not PES packets are skipped; if none is a PES packet an EOFException
        // is thrown.
        Iterator it = this.iterator();
        while( it.hasNext() ) {
            PacketInterpreter pesPkt = (PacketInterpreter.Numbered)it.next();
            if( pesPkt instanceof PESPacket ) {
                return ((PESPacket)pesPkt).getStreamID();
            }
        }
        throw new EOFException( "I have no PES packets?!" );
    }
}
