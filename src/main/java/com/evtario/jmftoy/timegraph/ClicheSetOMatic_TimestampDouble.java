/*
 * Turns text typed for the graph window's bounds into a new window on the wrapped GenericGraph,
 * reading X as a raw long timestamp and Y as a double, and formats bounds back the same way.
 */
package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.decoders.TimeStamp;

public class ClicheSetOMatic_TimestampDouble implements GraphPlus.SetOMatic<TimeStamp,Double>
{
    private final GenericGraph<TimeStamp,TimeStamp,Long,Double,Double,Double>
        g;

    public ClicheSetOMatic_TimestampDouble(GenericGraph<TimeStamp,TimeStamp,Long,Double,Double,Double> g)
    {
        this.g = g;
    }

    public static TimeStamp stringToX(String text)
    {
        // Long.parseLong throws NumberFormatException on bad text before setWindow runs, so a
        // failed edit leaves the window as it was.
        return new TimeStamp(Long.parseLong(text));
    }

    public static double stringToY(String text)
    {
        return Double.parseDouble(text);
    }

    @Override public void setMinX(String text)
    {
        GenericGraph.Window<TimeStamp,Double>
            window = g.getWindow();
        // Each setter builds a fresh Window from the current one, replacing one bound and copying
        // the other three.
        g.setWindow
            (new GenericGraph.Window<TimeStamp,Double>
             (stringToX(text), window.maxX, window.minY, window.maxY));
    }

    @Override public void setMaxX(String text)
    {
        GenericGraph.Window<TimeStamp,Double>
            window = g.getWindow();
        g.setWindow
            (new GenericGraph.Window<TimeStamp,Double>
             (window.minX, stringToX(text), window.minY, window.maxY));
    }

    @Override public String stringForX(TimeStamp x)
    {
        // Produces the decimal asLong text, the form that stringToX parses back.
        return x.asLong() + "";
    }

    @Override public String stringForY(Double y)
    {
        return y.toString();
    }

    @Override public void setMinY(String text)
    {
        GenericGraph.Window<TimeStamp,Double>
            window = g.getWindow();
        g.setWindow
            (new GenericGraph.Window<TimeStamp,Double>
             (window.minX, window.maxX, stringToY(text), window.maxY));
    }

    @Override public void setMaxY(String text)
    {
        GenericGraph.Window<TimeStamp,Double>
            window = g.getWindow();
        g.setWindow
            (new GenericGraph.Window<TimeStamp,Double>
             (window.minX, window.maxX, window.minY, stringToY(text)));
    }
}
