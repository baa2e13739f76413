/*
 * Declares the begin and end timestamps through which timeline spans are read.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.decoders.TimeStamp;

/**
 * a snippet on a timeline, may be partially specified, and
 * needs to be scrutinized on a per-type basis for actual validity
 */
public interface Interval {
	public TimeStamp getBegin();
	public TimeStamp getEnd();
}
