/*
 * Zoom and scroll arithmetic for a double axis: zoom out widens each side by factor times the
 * span, zoom in narrows each side by the amount that undoes it, and scrollbar positions map
 * linearly onto the data range that the subclass reports through minimumDatum and maximumDatum.
 */
package com.evtario.jmftoy.timegraph;

public abstract class ClicheDoubleZoomBrain implements GraphPlus.ZoomBrain<Double>
{
    public double
        factor;

    public ClicheDoubleZoomBrain(int factor)
    {
        this.factor = factor;
    }

    @Override public Double newMinAfterZoomOut(Double oldMin, Double oldMax)
    {
        // The span grows by 1+2*factor; with factor 1, [0,10] becomes [-10,20].
        double
            delta = (oldMax-oldMin) *factor;
        return oldMin - delta;
    }

    @Override public Double newMaxAfterZoomOut(Double oldMin, Double oldMax)
    {
        double
            delta = (oldMax-oldMin) *factor;
        return oldMax + delta;
    }

    @Override public Double newMinAfterZoomIn(Double oldMin, Double oldMax)
    {
        // Dividing by 1+2*factor inverts zoom out: with factor 1, [-10,20] shrinks by 30/3 = 10 on
        // each side, back to [0,10].
        double
            delta = (oldMax-oldMin) * factor / (1+2*factor);
        return oldMin + delta;
    }

    @Override public Double newMaxAfterZoomIn(Double oldMin, Double oldMax)
    {
        double
            delta = (oldMax-oldMin) * factor / (1+2*factor);
        return oldMax - delta;
    }

    @Override public int getScrollbarValue(int quantum, Double value)
    {
        double
            min = minimumDatum(),
            max = maximumDatum();
        // The truncated fraction of the data range, scaled to quantum; value 2.5 in [0,10] with
        // quantum 100 gives 25.
        return (int)((value-min) * quantum / (max-min));
    }

    @Override public int getScrollbarVisible(int quantum, Double min, Double max)
    {
        double
            wMin = minimumDatum(),
            wMax = maximumDatum();
        return (int)((max - min) * quantum / (wMax-wMin));
    }

    public abstract Double minimumDatum();

    public abstract Double maximumDatum();

    @Override public Double newMaxAfterScroll(int val, int quantum,
                                              Double worldMin, Double worldMax,
                                              Double oldWindowMin, Double oldWindowMax)
    {
        double
            oldSpan = oldWindowMax - oldWindowMin,
            newMin = newMinAfterScroll(val, quantum, worldMin, worldMax);
        // Scrolling moves the window but keeps its old span.
        return newMin + oldSpan;
    }

    @Override public Double newMinAfterScroll(int val, int quantum,
                                              Double worldMin, Double worldMax)
    {
        return worldMin + (worldMax-worldMin)*val/quantum;
    }
}
