/*
 * A horizontal axis over plain long values that labels ticks with their decimal text and picks its
 * tick scale through typical_2_5_10_scale.
 */
package com.evtario.jmftoy.timegraph;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.Iterator;

public class ClicheHorizontalAxis_Long extends AbstractHorizontalAxis_Long
{
    public ClicheHorizontalAxis_Long(long minX, long maxX, Font f)
    {
        super(minX, maxX, f);
    }

    @Override protected Iterator<Long> axisIterator(Long scale)
    {
        return new AxisIterators.LongIterator
            (minX, maxX, scale);
    }

    @Override protected Long deltaX()
    {
        return maxX - minX;
    }

    @Override protected String labelFor(Long off)
    {
        return off.toString();
    }

    @Override protected Long pickScale(FontRenderContext frc, int width)
    {
        return typical_2_5_10_scale(frc, width);
    }

    @Override protected int toScreenX(Long x, Long dx, int screenWidth, int screenX)
    {
        // A linear map using truncating long division: minX 100, dx 1000, width 500 and x 600 give
        // screenX + 250.
        return (int)((x-minX)*screenWidth/dx + screenX);
    }
}
