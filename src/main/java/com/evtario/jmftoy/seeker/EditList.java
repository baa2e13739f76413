/*
 * Holds a list of avail edits together with the mapping between 90 kHz timestamps and frame
 * numbers: baseDTS is the time of frame baseFrameNumber, at fps frames per second. The conversion
 * methods and both parse methods use that mapping. Parsing splits the text on '|' and passes each
 * piece to AvailEdit.parse. Adding an edit never checks for overlaps, so callers use checkOverlap
 * for that.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.IFrameBrowser;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditList {
    
    public final TimeStamp baseDTS;
    public final long baseFrameNumber;
    public final double fps;
    public final boolean dropFrame;

    /**
     * time order doesn't matter, but you do have to check for overlaps
     */
    public List<AvailEdit> edits = new ArrayList();

    public EditList(TimeStamp baseDTS, long baseFrameNumber, double fps, boolean dropFrame) {
        super();
        this.baseDTS = baseDTS;
        this.baseFrameNumber = baseFrameNumber;
        this.fps = fps;
        this.dropFrame = dropFrame;
    }

    public Iterator<AvailEdit> iterator() { return edits.iterator(); }

    public void add(AvailEdit x) { edits.add(x); }

    public int size() { return edits.size(); }

    public AvailEdit get(int index) { return edits.get(index); }

    public void remove(int idx) { edits.remove(idx); }

    /**
     * @param x might or might not be an element of this list; it is never checked against itself
     * @return true if x overlaps any other edit in the list
     */
    public boolean checkOverlap(AvailEdit x) {
        for (AvailEdit edit : edits) {
            // Compared by identity, so an edit that is not in the list is checked against every
            // entry.
            if (edit == x) { continue; } // ignore excludable
            if (x.overlapsWith(edit)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param tm a long PCR
     * @return display string for a long...
     */
    public String asHMSf(long tm) { return IFrameBrowser.toHMSf(baseDTS.till(tm), fps, dropFrame, baseFrameNumber); }

    public String asHMSf(TimeStamp tm) {
        // A null time gives a null string.
        if (tm == null) { return null; }
        return asHMSf(tm.asLong());
    }

    public TimeStamp HMSfAsTimeStamp(String hmsf) throws ParseException {
        // The ticks are counted from baseFrameNumber and are not added to baseDTS.
        return new TimeStamp(AvailEdit.pcrs(hmsf, fps, dropFrame, baseFrameNumber));
    }
    
    public TimeStamp frameAsTimeStamp(long frameNumber) {
        // Example: at 30 fps with base frame 100, frame 160 is 60 frames on, or 180000 ticks past
        // baseDTS. The product is formed in long before dividing, and the cast truncates.
        return baseDTS.plus((long) ((90000L * (frameNumber-baseFrameNumber)) / fps));
    }

    public long frameNumber(TimeStamp tm) {
    	long pcrDelta = tm.minus(baseDTS);
    	// The inverse of frameAsTimeStamp, rounded: 180000 ticks at 30 fps gives 60 frames, plus
    	// baseFrameNumber.
    	long rval = Math.round(pcrDelta * fps / 90000D);
    	return rval + baseFrameNumber;
    }
    public long frameNumber(long tm) {
    	// Same as above for a raw tick value, with the distance from baseDTS taken through till.
    	long pcrDelta = baseDTS.till(tm);
    	long rval = Math.round(pcrDelta * fps / 90000D);
    	return rval + baseFrameNumber;
    }    

    public static EditList parse(
        TimeStamp baseDTS,
        long baseFrameNumber,
        String str,
        double fps,
        boolean dropFrame,
        boolean fascist,
        Object defaultReplaceability,
        AvailEdit.AdUnit defaultAdUnit
    ) throws ParseException {
        EditList rval = new EditList(baseDTS, baseFrameNumber, fps, dropFrame);
        rval.parse(str, fascist, defaultReplaceability, defaultAdUnit);
        return rval;
    }
    
    public void parse(String str, boolean fascist, Object defaultReplaceability, AvailEdit.AdUnit defaultAdUnit) throws ParseException {
        // Each '|'-separated piece is trimmed and parsed in turn. Trailing blank text ends the
        // loop. Edits parsed before a failing piece stay in the list.
        while (str.trim().length() > 0) {
            String part;
            int off = str.indexOf('|');
            if (off < 0) {
                part = str;
                str = "";
            } else {
                part = str.substring(0, off);
                str = str.substring(off+1);
            }

            AvailEdit x = AvailEdit.parse(baseDTS, baseFrameNumber, part.trim(), fps, dropFrame, fascist, defaultReplaceability, defaultAdUnit);
            add(x);
        }
    }

    /**
     * Quick manual test.
     * @param argv
     */
    public static void main(String[] argv) {
        // The base is 0 at frame 0, 30 fps, non-drop-frame. Results are discarded, and any
        // ParseException is printed.
        EditList editList = new EditList(new TimeStamp(0), 0, 30, false);
        
        try {
            editList.HMSfAsTimeStamp("1;00");
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        
        try {
            editList.HMSfAsTimeStamp("01:00:00:00,2;00");
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
    }
}
