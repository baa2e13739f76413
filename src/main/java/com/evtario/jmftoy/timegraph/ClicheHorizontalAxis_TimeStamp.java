/*
 * A horizontal axis over TimeStamp values, with spans measured as long differences from
 * TimeStamp.minus, ticks from TimeStampIterator and labels from TimeStamp.toString.
 */
package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.decoders.TimeStamp;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

public class ClicheHorizontalAxis_TimeStamp
    extends HorizontalAxis<TimeStamp,TimeStamp,Long>
{
    public ClicheHorizontalAxis_TimeStamp(Font f)
    {
        // Both bounds start null; deltaX, toScreenX and the tick iterator dereference them, so
        // they must be set before drawing.
        super(null, null, f);
    }

    @Override protected Long deltaX()
    {
        return maxX.minus(minX);
    }

    @Override protected int toScreenX(TimeStamp x, Long dx, int screenWidth, int screenX)
    {
        return screenX + (int)(x.minus(minX) * screenWidth / dx);
    }

    @Override protected String labelFor(TimeStamp off)
    {
        return off.toString();
    }

    @Override protected Long pickScale(FontRenderContext frc, int width)
    {
        long
            deltaX = deltaX();
        // try ever coarser scales until the labels fit in the width
        nextScale:
        for (int si = 0;    ;    ++si)
        {
            long
                scale = GraphHelper.PCRScale(si),
                n = deltaX / scale;

            for (Iterator<TimeStamp> iter = axisIterator(scale);    iter.hasNext();    )
            {
                TimeStamp
                    x = iter.next();
                Rectangle2D
                    b = f.getStringBounds(labelFor(x), frc);
                // Stricter than the long axis: labels may fill only four fifths of the width, e.g.
                // 20 labels of 30 pixels need 750 pixels, so a width of 600 rejects the scale.
                if (b.getWidth()*n*5.0 > width*4)
                {
                    continue nextScale;
                }
            }

            return scale;
        }
    }

    @Override protected Iterator<TimeStamp> axisIterator(Long scale)
    {
        return new AxisIterators.TimeStampIterator
            (minX, maxX, scale);
    }
}
