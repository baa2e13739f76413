/*
 * Filters an iterator down to the MPEGTransportPacket elements whose PID equals the one given.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.pi.MPEGTransportPacket;

import java.util.Iterator;

public class GrepPID
 extends GrepIterator
 implements GrepIterator.Predicate {
    public final int PID;

    public GrepPID(int PID, Iterator under) {
        super(under,null);
        // `this` cannot be handed to super, so the instance installs itself as the predicate here.
        pred = this;
        this.PID = PID;
    }

    public boolean predicate(Object x) {
        if (x == null) return false;
        if (!(x instanceof MPEGTransportPacket)) return false;
        return (PID ==((MPEGTransportPacket)x).getPID());
    }
}
