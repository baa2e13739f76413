/*
 * Builds a piecewise-linear curve of buffered bytes against PCR time, kept as a list of Points
 * ordered by time. addFill and addDrain lay down a ramp for a flow's bytes, starting at its start
 * PCR and moving at its rate. The ramp adds the bytes delivered so far to each point it spans, and
 * the full amount to each point after it. addImpulse adds an instant step instead. interpolate and
 * findAfter read the curve, and both depend on the list staying sorted by time. Time is in PCR
 * ticks, 90000 per second.
 */
package com.evtario.jmftoy.analysis.tstd;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.ListIterator;

public class Mixer {
	
	public static class Point {
		final double when;
		double bytes;
		
		public Point(double when, double bytes) {
			super();
			this.when = when;
			this.bytes = bytes;
		}
		
		public void adjust(double bytes) {
			this.bytes += bytes;
		}
		
		public double finalBytes() {
			return bytes;
		}

		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof Point)) return false;
			// When obj is a subclass such as Impulse, the check is handed to obj so the answer is
			// the same in both directions; a plain Point never equals an Impulse.
			if(!obj.getClass().isInstance(this)) return obj.equals(this);
			Point arg = (Point) obj;
			return (arg.when == this.when &&
					Math.abs(arg.bytes - this.bytes) < 0.00001);
		}

		@Override
		public String toString() {
			return ""+bytes+"@"+when;
		}
		
		/**
		 * Prints one "time bytes" line for plotting, with the time formatted without digit
		 * grouping in the default locale.
		 */
		public String forGraph() {
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setGroupingUsed(false);
			if(nf instanceof DecimalFormat) {
				DecimalFormat df = (DecimalFormat) nf;
			}
			return nf.format(when)+" "+bytes+"\n";
		}
	}
	
	/**
	 * A step at one instant: bytes is the level just before it and finalBytes the level after it,
	 * so forGraph emits two lines at the same time to draw a vertical edge.
	 */
	public static class Impulse extends Point {
		double deltaB;

		public Impulse(double when, double bytes, double deltaB) {
			super(when, bytes);
			this.deltaB = deltaB;
		}

		public double finalBytes() {
			return bytes + deltaB;
		}
		
		public boolean equals(Object obj) {
			if(obj instanceof Impulse) {
				Impulse arg = (Impulse) obj;
				return super.equals(arg) && this.deltaB == arg.deltaB;
			}
			return false;
		}
		
		public String toString() {
			return ""+bytes+"+"+deltaB+"@"+when;
		}
		
		public String forGraph() {
			return (when + " "+bytes+"\n"+
					when + " "+(bytes+deltaB)+"\n");
					
		}
	}
	
	public Mixer() {
	}
	
	public ArrayList<Point> events = new ArrayList<Point>();
	
	public void addFill(VideoBufferMB.Flow flow) {
		addFlow(flow.startPCR, flow.bytes, flow.bytesPerSecond);
	}

	public void addDrain(VideoBufferMB.Flow flow) {
		addFlow(flow.startPCR, -flow.bytes, -flow.bytesPerSecond);
	}
	
	private void addFlow(double startPCR, long bytes, double bytesPerSecond) {
		int idx = findAfter(startPCR);
		// Ticks the flow lasts, e.g. 9000 bytes at 90000 bytes/s end 9000 ticks after the start. A
		// drain negates both bytes and rate, so its end still lies after its start.
		double endPCR = startPCR + bytes/bytesPerSecond*90000;
		// The flow starts at or after every existing point, or the list is empty: append a ramp
		// from the last final level to that level plus bytes.
		if(idx >= events.size()) {
			double bytesBefore = getBytesBefore(events.size());
			events.add(new Point(startPCR,bytesBefore));
			events.add(new Point(endPCR, bytesBefore+bytes));
		} else {
			// Both levels are read before the list changes, so they describe the curve without
			// this flow.
			double baseBytes = interpolate(startPCR);
			double endBytes = interpolate(endPCR);
			Point evt = getPoint(idx);
			// An existing point at the start is reused; otherwise a start vertex at the current
			// level is inserted, and idx then steps past it.
			if(evt.when != startPCR)
				events.add(idx,new Point(startPCR,baseBytes));
			idx++;
			boolean  inserted=false;
			for(;idx<events.size();idx++) {
				Point evt_ = getPoint(idx);
				// Points at or past the end gain the whole flow. An end vertex is inserted before
				// the first point strictly past the end, while a point exactly at the end serves
				// as that vertex.
				if(evt_.when >= endPCR) {
					evt_.adjust(bytes);
					if(evt_.when > endPCR) {
						if(!inserted) {
							events.add(idx, new Point(endPCR, endBytes+bytes));
							inserted=true; idx++;
						}
					} else inserted=true; 
				} else {
					// Points inside the ramp gain the part delivered so far, e.g. 4500 ticks into
					// a 90000 bytes/s flow adds 4500 bytes.
					evt_.adjust((evt_.when - startPCR)*bytesPerSecond/90000);
				}
			}
			if(!inserted)
				events.add(new Point(endPCR, endBytes+bytes));
			
		}
	}
	
	public void addImpulse(double pcr, long deltaB) {
		if(events.size()<1) {
			events.add(new Impulse(pcr, 0, deltaB));
			return;
		}
		double baseBytes = interpolate(pcr);
		boolean inserted = false;
		for(int i=0;i<events.size();i++) {
			Point e = getPoint(i);
			// Every later point is raised by deltaB, and the impulse is placed before the first of
			// them; i++ skips the point the insertion shifted.
			if(e.when>pcr) {
				e.adjust(deltaB);
				if(!inserted) {
					events.add(i,new Impulse(pcr, baseBytes, deltaB));
					inserted =true;
					i++;
				}
			} else if(e.when==pcr) {
				// A point already at pcr becomes the step: an Impulse accumulates deltaB, and a
				// plain Point is replaced by an Impulse that keeps its level.
				if(e instanceof Impulse) {
					Impulse imp = (Impulse) e;
					imp.deltaB+=deltaB;
				} else events.set(i, new Impulse(pcr, e.bytes, deltaB));
				inserted = true;
			}
		}
		if(!inserted)
			events.add(new Impulse(pcr, baseBytes, deltaB));
	}

	private double getBytesBefore(int idx) {
		int prev = idx-1;
		if(prev>=0) {
			return getPoint(prev).finalBytes();
		} else return 0;
	}
	
	public double interpolate(double pcr) {
		if(events.size()<1) return 0.0;
		int after = findAfter(pcr);
		// Returns 0 when pcr is at or before the first point, even exactly at it; past the last
		// point the level holds at that point's final value.
		if(after==0) return 0;
		Point evt1 = events.get(after-1);
		if(after>=events.size()) return evt1.finalBytes();
		Point evt2 = events.get(after);
		if(evt2.when == pcr) return evt2.finalBytes();
		// Interpolates linearly from the earlier point's level after its step to the later point's
		// level before its step: points (0, 0) and (9000, 100) give 50 at 4500.
		return (((pcr-evt1.when)
						/(evt2.when-evt1.when))
				*(evt2.bytes-evt1.finalBytes()))
				+evt1.finalBytes();
	}
	
	private Point getPoint(int idx) {
		return events.get(idx);
	}

	/**
	 * Finds the first index of a point after when.  If it's the first point, then it returns 0;
	 * 
	 * @param when
	 * @return index of point after when or 0
	 */
	public int findAfter(double when) {
		// Scans backward for the last point strictly earlier than when and returns the index after
		// it: with points at 0, 10 and 20 this gives 0 for 0, 1 for 10, 2 for 15 and 3 for 25.
		ListIterator<Point> iter = events.listIterator(events.size());
		while(iter.hasPrevious()) {
			Point evt = iter.previous();
			if(evt.when<when) return 1 + iter.nextIndex();
		}
		return 0;
	}
	
	public void reset() {
		// Replaces the list, so a caller still holding the old events list keeps the old points.
		events = new ArrayList<Point>();
	}
}
