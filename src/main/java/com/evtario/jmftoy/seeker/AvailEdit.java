/*
 * One avail edit: an in time with optional early, out and late times, plus an id, a replaceability
 * value, an ad unit and a GUID. parse reads a comma-separated line and turns each frame count or
 * time code into 90 kHz ticks through pcrs, relative to baseDTS and baseFrameNumber. The overlap
 * and range tests treat the edit as the interval from minTime to maxTime. The public fields are
 * assigned directly, both by parse and by callers.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.List;

/**
 * One entry from an Avail Edit List.
 */
public class AvailEdit {
    
    public AvailEdit(TimeStamp in, Object replaceability, AdUnit adUnit) {
        // Only in is set, with an empty id. With early, out and late null the edit is degenerate,
        // and it gets a fresh GUID.
        this(null, in, null, null, "", replaceability, adUnit, makeGUID());
    }
    
    /**
     * No argument is checked. The interval methods dereference in whenever early, or both late and
     * out, are null.
     */
    public AvailEdit(TimeStamp early, TimeStamp in, TimeStamp out, TimeStamp late, String id, Object replaceability, AdUnit adUnit, String guid) {
        super();
        this.early = early;
        this.id = id;
        this.in = in;
        this.late = late;
        this.out = out;
        this.replaceability = replaceability;
        this.adUnit = adUnit;
        this.guid = guid;
    }
    
    /**
     * Each call builds a new RandomGUID and returns its string form.
     */
    public static String makeGUID() {
        RandomGUID rg = new RandomGUID();
        return rg.toString();
    }
    
    /*
     * Start of the edit: early if set, otherwise in.
     */
    private TimeStamp minTime() { 
        if (early != null) { 
            return early;
        }
        return in; 
    }

    /*
     * End of the edit: late if set, otherwise out if set, otherwise in.
     */
    private TimeStamp maxTime() { 
        if (late != null) { 
            return late;
        }
        
        if (out != null) { 
            return out;
        }
        
        return in; 
    }

    /*
     * Each edit spans the interval [minTime, maxTime].
     * 
     *     [ A, B ] overlaps [ C, D ] iff max(A, C) < min(B, D)
     * 
     * unless either edit is degenerate (zero width), in which case touching
     * endpoints, max(A, C) == min(B, D), also count as an overlap.
     */
    public boolean overlapsWith(AvailEdit edit) {
        if (degenerate() || edit.degenerate()) {
            return max(minTime(), edit.minTime()).le( min(maxTime(), edit.maxTime()));
        }
        // Worked case: [0,100] against [100,200] gives max 100 lt min 100, which is false. A
        // degenerate edit at 100 against [100,200] gives 100 le 100, which is true above.
        return max(minTime(), edit.minTime()).lt( min(maxTime(), edit.maxTime()));
    }
    
    public boolean degenerate() {
        // For example, in=out=500 with no early or late is degenerate. Setting early alone already
        // makes the edit non-degenerate.
        if (early == null && late == null && (out == null || in.equals(out))) {
            return true;
        }
        return false;
    }
    
    private static TimeStamp min(TimeStamp a, TimeStamp b) { 
        if (a.gt(b)) { 
            return b; 
        } 
        return a;
    }
    
    private static TimeStamp max(TimeStamp a, TimeStamp b) { 
        if (a.gt(b)) { 
            return a; 
        } 
        return b;
    }

    public boolean within(TimeStamp firstDTS, TimeStamp lastDTS) {
        // Inclusive at both ends: an edit whose span exactly equals [firstDTS, lastDTS] counts as
        // within.
        return minTime().ge(firstDTS) && maxTime().le(lastDTS);
    }

    public enum AdUnit { REPLACEMENT, PRE_ROLL, POST_ROLL };
    
    public static AdUnit defaultAdUnit() {
        return AdUnit.REPLACEMENT;
    }

    public static Object defaultAdReplaceability() {
        // Matches the first entry of adReplaceabilityValues.
        return "NATIONAL_ONLY";
    }
    
    public static Object[] adReplaceabilityValues() {
        return new String[] { "NATIONAL_ONLY", "NATIONAL_OVERRIDABLE", "LOCAL" };
    }
    
    public static Object[] adUnitValues() {
        return AdUnit.values();
    }

    public boolean goodAdUnit(TimeStamp firstDTS, double preSeconds, double postSeconds, TimeStamp lastDTS) {
        EditListWidget.RegularAdUnitForTime x = new EditListWidget.RegularAdUnitForTime(firstDTS, preSeconds, postSeconds, lastDTS);
        // Only PRE_ROLL and POST_ROLL edits are checked, and only by their in time. REPLACEMENT or
        // a null adUnit always passes, since equals is called on the constants.
        if ((AdUnit.PRE_ROLL.equals(adUnit) || AdUnit.POST_ROLL.equals(adUnit)) && !adUnit.equals(x.forTime(in))) {
            return false;
        }
        return true;
    }
    
    /**
     * Converts a frame count, or a time code relative to baseFrameNumber,
     * into 90 kHz clock ticks.
     */
    public static long pcrs(String str, double fps, boolean dropFrame, long baseFrameNumber) throws ParseException {
        List<String> parts = Util.split(':', str.trim());
        // A single field is a plain frame count and ignores baseFrameNumber. For example, "45" at
        // 30 fps is 1.5 s, or 135000 ticks.
        if (parts.size() == 1) {
            try {
                return Math.round((Long.parseLong(str.trim()) / fps * 90000));
            } catch (NumberFormatException nfe) {
                // A non-numeric single field is reported as a ParseException at offset 0.
                throw new ParseException(Messages.getString("EditList.2"), 0);
            }
        }

        double a;
        a = Util.HMSf.frameNumberOf(parts, fps, dropFrame);
        // Time codes are measured from baseFrameNumber, so a code before the base frame gives
        // negative ticks.
        a -= baseFrameNumber;
        final int PCRS_PER_SECOND = 90000; // PCRS/second
        a = PCRS_PER_SECOND * (a/fps);
        long b = Math.round(a);
        return b;
    }
    
    private static TimeStamp nonZeroOrNull(TimeStamp baseDTS, long l) {
        // A zero offset, meaning a time equal to baseDTS, is treated as absent, so early, out or
        // late given as 0 become null.
        if (l == 0) { return null; }
        return baseDTS.plus(l);
    }

    /**
     * Parses one edit of the form early,in,out,late[,id[,replaceability[,adUnit[,guid]]]].
     * @param str
     * @param fps
     * @param dropFrame
     * @param fascist if true together with dropFrame, invalid drop-frame time codes are rejected
     * @throws ParseException
     */
    public static AvailEdit parse(TimeStamp baseDTS, long baseFrameNumber, String str, double fps, boolean dropFrame, boolean fascist, Object defaultReplaceability, AdUnit defaultAdUnit) throws ParseException {
        List<String> parts = Util.split(',', str);
        
        // Four to eight comma-separated fields are accepted, and any other count is rejected
        // before anything is parsed.
        if ((parts.size() < 4) || (parts.size() > 8)) {
            throw new ParseException(Messages.getString("EditList.1"), 0);
        }
        
        // in is converted directly rather than through maybeNA, so it is never null and zero gives
        // baseDTS itself. The constructor also assigns a fresh GUID, which field 8 may replace.
        AvailEdit rval = new AvailEdit(
                baseDTS.plus(pcrs(parts.get(1), fps, dropFrame, baseFrameNumber)), 
                defaultReplaceability,
                defaultAdUnit
        );
        
        rval.early = maybeNA(baseDTS, baseFrameNumber, parts.get(0), fps, dropFrame);
        rval.out = maybeNA(baseDTS, baseFrameNumber, parts.get(2), fps, dropFrame);
        rval.late = maybeNA(baseDTS, baseFrameNumber, parts.get(3), fps, dropFrame);
        
        // Only the first four fields are checked, and only those with four colon-separated parts.
        if (dropFrame && fascist) {
            for (int i=0; i<4; i++) {
                String tcode = parts.get(i);
                List<String> subParts =  Util.split(':', tcode);
                if (4 == subParts.size()) {
                    Util.HMSf x = Util.HMSf.parse(subParts);
                    if (x.illegal(dropFrame)) {
                        throw new ParseException(MessageFormat.format("{0} is not a valid drop-frame time code", tcode), -1);
                    }
                }
            }
        }
        
        if (parts.size() > 4) {
            rval.id = parts.get(4);
        }
        
        if (parts.size() > 5) {
            // Taken as the raw string, without checking it against adReplaceabilityValues.
            rval.replaceability = parts.get(5);
        }
        
        if (parts.size() > 6) {
            AdUnit adUnit;
            try {
                // valueOf is case-sensitive, and an unknown name falls back to defaultAdUnit
                // instead of failing the parse.
                adUnit = AdUnit.valueOf(parts.get(6));
            } catch (IllegalArgumentException e) {
                adUnit = defaultAdUnit;
            }
            rval.adUnit = adUnit;
        }
        
        if (parts.size() > 7) {
            rval.guid = parts.get(7);
        }

        return rval;
    }
    
    private static TimeStamp maybeNA(TimeStamp baseDTS, long baseFrameNumber, String str, double fps, boolean dropFrame) throws ParseException {
        // "NULL" in any letter case gives null, and so does any value that converts to zero ticks.
        if ("NULL".equalsIgnoreCase(str)) {
            return null;
        }
        return nonZeroOrNull(baseDTS, pcrs(str, fps, dropFrame, baseFrameNumber));
    }
    
    public TimeStamp early;
    public String id = "";
    public TimeStamp in;
    public Object replaceability;
    public AdUnit adUnit;
    public String guid;
    public TimeStamp late;
    public TimeStamp out;
}
