/*
 * Finds the byte offset of a picture from its decode timestamp, using a sorted list of known
 * DTS/offset pairs and linear interpolation between them. The constructor seeds that list with the
 * first and last I-frames that carry a DTS, then starts a low-priority daemon thread.
 * quickOffsetOfPictureWithDTS answers at once with a guess and queues bracketed DTS values. The
 * thread drains that queue through findOffsetOfPictureWithDTS, whose probes add new pairs that
 * sharpen later guesses. The observed list and the unknowns queue are shared between threads and
 * guarded by this object's monitor.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.decoders.TimeStamp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/** locate the offset of a picture by search with DTS as a key.
 */
public class DTSFinder implements Runnable { 

    PictureHunter pHunter;
    /**
     * A queue of TimeStamps waiting for the background search. It is filled by
     * quickOffsetOfPictureWithDTS and emptied by iterate, both under the monitor.
     */
    LinkedList unknowns = new LinkedList();
    /** sorted tuples of DTS/offset */
    List observed = new ArrayList();

    public DTSFinder(PictureHunter pHunter, long fileLength) {
        this.pHunter = pHunter;
        long scan = 0;
        
        IFrameList.Frame f;
        
        // Moves forward from offset 0, skipping I-frames without a DTS, until one has a DTS.
        while ((f = pHunter.getIFrameAfter(scan)).DTS == null) {
            scan = f.trueOffsetAfterSlices();
        }
        add(new DTSOffset(f.DTS, f.trueOffsetAtPictureHeader()));
        
        scan = fileLength;
        // The same search run backward from the end of the file, giving the upper bracket.
        while ((f = pHunter.getIFrameBefore(scan)).DTS == null) {
            scan = f.trueOffsetAtPictureHeader();
        }
        add(new DTSOffset(f.DTS, f.trueOffsetAtPictureHeader()));
        
        // Started only after both end entries exist, so every later lookup has a first and a last
        // pair. As a daemon thread it does not keep the JVM alive.
        Thread t = new Thread(this, "DTS finder");
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        t.start();
    }
    
    public void run() {
        for(;;) {
            try {
                iterate();
            } catch (Exception e) {
                // Any exception, including an interrupt, pauses the loop for 30 s and then resumes
                // it.
                nap(30 * 1000);
            }
        }
    }
    
    private synchronized void nap(int timeout) {
        try {
            // Uses wait rather than sleep, so the notifyAll in quickOffsetOfPictureWithDTS can end
            // the pause early.
            wait(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void iterate() throws InterruptedException {
        for (;;) {
            TimeStamp dts;
            synchronized(this) {
                if (unknowns.isEmpty()) {
                    // With nothing queued, it waits up to 60 s or until notified, then returns to
                    // run, which calls it again.
                    wait(60 * 1000);
                    return;
                }
                dts = (TimeStamp) unknowns.removeFirst();
            }
            // Called outside the lock, so callers can queue more DTS values while a search runs.
            findOffsetOfPictureWithDTS(dts);
        }
    }
    
    /** schedule a DTS to be hunted for and return a rough guess
     */
    public long quickOffsetOfPictureWithDTS(TimeStamp dts) {
        
        DTSOffset before = null;
        DTSOffset after = null;
        for (Iterator iter = snapshotObserved().iterator(); iter.hasNext(); ) {
            DTSOffset x = (DTSOffset) iter.next(); 
            if (x.DTS.equals(dts)) { return x.offset; }
            
            // Stops at the first entry not earlier than dts. before holds the last entry earlier
            // than dts.
            if (! x.DTS.lt(dts)) { after = x; break; }

            before = x;
        }
        
        // A dts earlier than every known entry maps to offset 0.
        if (before == null) { return 0; }
        // A dts past every known entry maps to a fixed distance beyond the last known offset, and
        // nothing is queued.
        if (after == null) { return before.offset + 900000L; }
        
        // bracketed... queue dts for the background search and return an interpolated guess
        synchronized(this) {
            // Only bracketed values are queued, and the same DTS may be queued more than once.
            unknowns.add(dts);
            notifyAll();
        }
        // Example: with before (1000, 0), after (3000, 2000000) and dts 2000, the guess is
        // 1000000.
        return guessOffsetOfDTS(before, dts, after);
    }
    
    /**
     * do a pretty coarse binary search for the offset of the picture
     * with decode timestamp DTS.
     * 
     * @param dts
     * @return byte offset of picture start header
     */
    public long findOffsetOfPictureWithDTS(TimeStamp dts) {
        
        DTSOffset before = null;
        DTSOffset after = null;
        for (Iterator iter = snapshotObserved().iterator(); iter.hasNext(); ) {
            DTSOffset x = (DTSOffset) iter.next();
            if (x.DTS.equals(dts)) { return x.offset; }
            
            if (! x.DTS.lt(dts)) { after = x; break; }

            before = x;
        }
        
        for (;;) {
            // Each pass narrows the bracket by interpolating inside it and probing the I-frame
            // found there.
            long guess = guessOffsetOfDTS(before, dts, after);

            // find the first I-frame with a DTS at or after the guess
            IFrameList.Frame frame = pHunter.getIFrameAfter(guess);
            while (frame.DTS == null) {
                frame = pHunter.getIFrameAfter(frame.trueOffsetAfterSlices());
            }
            // A frame at or past the upper bound adds nothing, so the search scans backward from
            // the guess.
            if (frame.DTS.ge(after.DTS)) {
                // overshot; scan backwards from the guess instead
                long scanBack = guess;
                frame = pHunter.getIFrameBefore(scanBack);
                while (frame.DTS == null) {
                    frame = pHunter.getIFrameBefore(scanBack = frame.trueOffsetAtPictureHeader());
                }
            }
            // No frame lies strictly inside the bracket, so the interpolated guess is the best
            // answer available.
            if (frame.DTS.le(before.DTS)) {
                // we probably can't do any better
                return guess;
            }

            DTSOffset d = new DTSOffset(frame.DTS, frame.trueOffsetAtPictureHeader());
            // Every probed frame is recorded, which improves later guesses as well as this search.
            add(d);

            if (frame.DTS.lt(dts)) { before = d; continue; }
            if (frame.DTS.gt(dts)) { after = d; continue; }
            return d.offset;
        }
    }
    
    private static long guessOffsetOfDTS(DTSOffset before, TimeStamp dts, DTSOffset after) {
        // The cast truncates the interpolated offset toward zero.
        return (long) interpolate(before.DTS, before.offset, dts, after.DTS, after.offset);
    }

    /**
     * insert x into the observed list
     * @param x
     */
    protected synchronized void add(DTSOffset x) {
        ListIterator iter = observed.listIterator();
        while (iter.hasNext()) {
            DTSOffset y = (DTSOffset) iter.next();
            
            if (y.DTS == x.DTS) { return; }

            // Inserts before the first entry with a later DTS, which keeps the list sorted. If no
            // entry is later, the new one is appended.
            if (y.DTS.gt(x.DTS)) { iter.previous(); iter.add(x); return; }
        }
        iter.add(x);
    }

    private synchronized List snapshotObserved() {
        // The copy is taken under the lock so that callers can iterate without holding the
        // monitor.
        return new ArrayList(observed);
    }

    public static double interpolate(TimeStamp x1, double y1, TimeStamp x, TimeStamp x2, double y2) {
        // This is a straight line through (x1,y1) and (x2,y2). For example, x1=0, y1=0, x2=100,
        // y2=50 and x=40 give 20.
        return y1 + (y2 - y1) * x.minus(x1) / x2.minus(x1);
    }

    /** a DTS paired with the byte offset of its picture */
    public static class DTSOffset {
        public TimeStamp DTS;
        
        public long offset;
        
        public DTSOffset(long DTS, long offset) {
            // A raw tick value is wrapped in a new TimeStamp.
            this.DTS = new TimeStamp(DTS);
            this.offset = offset;
        }
        
        public DTSOffset(TimeStamp ts, long offset) {
            this.DTS = ts;
            this.offset = offset;
        }
        
        public String toString() {
            return DTS + "@" + offset;
        }
    }
    
    // support unit tests
    public void debug_add(DTSOffset x) { add(x); }

    /**
     * Returns the live list itself, not a snapshot.
     */
    public List debug_getObserved() { return observed; }

    public DTSOffset debug_getObserved(int idx) { return (DTSOffset)observed.get(idx); }
}
