package com.evtario.jmftoy.analysis;

import java.util.Iterator;
import java.util.TreeMap;

// collects the reports of a number of PIDs, one PidReport per PID,
// created on first request
public class MultiPidReport {
	// PidReport per PID
	protected TreeMap perPid = new TreeMap();
	
	/**
	 * Creates and keeps an empty report on the first request for a PID. The TreeMap makes the
	 * iterator yield reports in ascending PID order.
	 */
	public PidReport get( int pid ) {
		Integer PID = new Integer(pid);
		PidReport rval = (PidReport) perPid.get(PID);
		if( rval != null )
			return rval;
		
		rval = new PidReport(pid);
		perPid.put(PID, rval);
		return rval;
	}
	
	public Iterator iterator() {
		return perPid.values().iterator();
	}
}
