package com.evtario.jmftoy;

import com.evtario.jmftoy.pi.PacketInterpreter;

import java.util.List;

/**
 * Wrap an existing list that represents a single transport PID, and
 * cheat a little so that consecutive PES "payloads" can be grouped
 * as if there were no one-byte pointer fields at the front of most
 * "payloads".
 *
 */
public
class LazyPUSISplitList<T extends PacketInterpreter.Numbered> extends LazyListFromIterator<PacketInterpreter.Numbered> {

    /**
     * The base elements are regrouped lazily by a PUSIIterator. Note that parent is passed before
     * pid there.
     */
    public LazyPUSISplitList( List<T> base, int pid, PacketInterpreter parent ) {
        super( new PUSIIterator<T>( base, parent, pid ) );
    }

    public
    String toString() {
        return "LazyPUSISplitList";
    }

}
