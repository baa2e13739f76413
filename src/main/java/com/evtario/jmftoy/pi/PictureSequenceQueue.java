package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.pi.video.PictureHeader;

/**
 * A queue of things by picture header, for emit up to a certain decoding
 * time stamp which moves linearly forward with each new item, but may saltate
 * backward toward previous scanned items.
 * 
 * @param <T> type of thing being queued
 */
public class PictureSequenceQueue<T>
{
    /**
     * Holds at most one pending item, tagged with recentTemporalReference.
     */
    T cache;

    Long recentTemporalReference;

    /**
     * -1 means no lower bound. Otherwise an input tref below it forces the cached item out.
     */
    long minTref;

    StringBuffer debug;

    public PictureSequenceQueue()
    {
        cache = null;
        recentTemporalReference = null;
        minTref = -1;
        debug = new StringBuffer();
    }

    /**
     * Process the given item.
     * 
     * @param temporalReference the relevant picture header tref number
     * @param in the x to be queued
     * @return null iff next item is expected; otherwise, next ready item
     */
    public T process(long temporalReference, T in)
    {
        // The first item is only cached, and nothing is ready yet.
        if (recentTemporalReference == null)
        {
            cache = in;

            recentTemporalReference = temporalReference;

            return null;
        }

        // The input jumped back below the bound, so the cached item is emitted, this one is cached
        // and the bound is cleared.
        if (temporalReference < minTref)
        {
            debug.append(debug(recentTemporalReference, cache));

            minTref = -1;

            T rval = cache;

            cache = in;

            recentTemporalReference = temporalReference;

            return rval;
        }
        else if (temporalReference >= recentTemporalReference)
        {
            // A tref at or after the cached one releases the cached item. Its tref becomes the new
            // lower bound.
            debug.append(debug(recentTemporalReference, cache));

            minTref = recentTemporalReference;

            T rval = cache;

            cache = in;

            recentTemporalReference = temporalReference;

            return rval;
        }
        else
        {
            // A tref between the bound and the cached one passes straight through, and the cache
            // is kept. Example: cached 5, bound 2, input 3 returns the input and sets the bound to
            // 3.
            debug.append(debug(temporalReference, in));

            minTref = temporalReference;

            return in;
        }
    }

    private static String debug(PictureHeader ph, Object obj)
    {
        String hexdump = "";

        if (obj instanceof ByteSequence)
        {
            hexdump = HexDump.hexDump((ByteSequence) obj);
        }

        return PictureHeader.interpretPictureCodingType
                   (ph.decoder.getPictureCodingType())
               + ' '
               + ph.decoder.getTemporalReference()
               + ' ' + hexdump
               + '\n'
               ;
    }

    private static String debug(long temporalReference, Object obj)
    {
        String hexdump = "";

        if (obj instanceof ByteSequence)
        {
            hexdump = HexDump.hexDump((ByteSequence) obj);
        }

        return "? "
               + temporalReference
               + ' ' + hexdump
               + '\n'
               ;
    }

    public boolean isEmpty()
    {
        return recentTemporalReference == null;
    }

    /**
     * Return the cached item, if any, and clear the queue. Call this when
     * everything's been fed in, and no more is in sight.
     */
    public T drain()
    {
        // After this isEmpty() is true. minTref is not reset.
        T rval = cache;

        cache = null;

        recentTemporalReference = null;

        return rval;
    }

    public String debugString()
    {
        return debug.toString();
    }
}
