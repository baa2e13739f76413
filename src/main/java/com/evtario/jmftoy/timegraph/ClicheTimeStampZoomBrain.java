/*
 * The TimeStamp version of the double zoom brain: zoom and scroll amounts are long tick
 * differences from TimeStamp.minus, applied with plus and minus and truncated to whole ticks.
 * Scrollbar values are fractions of the data range that the subclass reports. Missing or
 * zero-width data ranges are handled explicitly instead of being divided by.
 */
package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.decoders.TimeStamp;

public abstract class ClicheTimeStampZoomBrain implements GraphPlus.ZoomBrain<TimeStamp>
{
    public double
        factor;

    public ClicheTimeStampZoomBrain(int factor)
    {
        this.factor = factor;
    }

    @Override public TimeStamp newMinAfterZoomOut(TimeStamp oldMin, TimeStamp oldMax)
    {
        long
            delta = (long)(oldMax.minus(oldMin) *factor);
        return oldMin.minus(delta);
    }

    @Override public TimeStamp newMaxAfterZoomOut(TimeStamp oldMin, TimeStamp oldMax)
    {
        long
            delta = (long)(oldMax.minus(oldMin) *factor);
        return oldMax.plus(delta);
    }

    @Override public TimeStamp newMinAfterZoomIn(TimeStamp oldMin, TimeStamp oldMax)
    {
        // The (long) cast truncates, so zooming in and then out need not return exactly to the
        // start; with factor 1 and a span of 10, each side moves 3, not 3.33.
        long
            delta = (long)(oldMax.minus(oldMin) * factor / (1+2*factor));
        return oldMin.plus(delta);
    }

    @Override public TimeStamp newMaxAfterZoomIn(TimeStamp oldMin, TimeStamp oldMax)
    {
        long
            delta = (long)(oldMax.minus(oldMin) * factor / (1+2*factor));
        return oldMax.minus(delta);
    }

    @Override public int getScrollbarValue(int quantum, TimeStamp value)
    {
        TimeStamp
            min = minimumDatum(),
            max = maximumDatum();

        // Without both bounds the thumb sits at 0, and getScrollbarVisible reports the full
        // quantum, meaning everything is visible.
        if (max==null || min==null)
        {
            return 0;
        }

        long
            xSpan = max.minus(min);
        if (xSpan == 0)
        {
            return 0;
        }

        long
            d1 = value.minus(min);

        // This is computed in long before the int cast: quantum 1000, span 900000 and offset
        // 450000 give 500.
        return (int)(quantum * d1 / xSpan);
    }

    @Override public int getScrollbarVisible(int quantum, TimeStamp t0, TimeStamp t1)
    {
        TimeStamp
            min = minimumDatum(),
            max = maximumDatum();

        if (max==null || min==null)
        {
            return quantum;
        }

        long
            xSpan = max.minus(min);
        if (xSpan == 0)
        {
            return quantum;
        }

        long
            d1 = t1.minus(t0);
        return (int)(quantum * d1 / xSpan);
    }

    public abstract TimeStamp minimumDatum();

    public abstract TimeStamp maximumDatum();

    @Override public TimeStamp newMaxAfterScroll(int val, int quantum,
                                              TimeStamp worldMin, TimeStamp worldMax,
                                              TimeStamp oldWindowMin, TimeStamp oldWindowMax)
    {
        TimeStamp
            newMin = newMinAfterScroll(val, quantum, worldMin, worldMax);
        long
            oldWindowSpan = oldWindowMax.minus(oldWindowMin);
        return newMin.plus(oldWindowSpan);
    }

    @Override public TimeStamp newMinAfterScroll(int val, int quantum,
                                              TimeStamp worldMin, TimeStamp worldMax)
    {
        long
            delta = worldMax.minus(worldMin);
        // val*delta is long arithmetic, so it does not overflow int; the window's new start lies
        // that fraction of the world span past worldMin.
        return worldMin.plus(val * delta / quantum);
    }
}
