/*
 * Adds to the long-valued horizontal axis a scale picker that subclasses can call from pickScale.
 */
package com.evtario.jmftoy.timegraph;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

public abstract class AbstractHorizontalAxis_Long extends HorizontalAxis<Long,Long,Long>
{
    public AbstractHorizontalAxis_Long(Long minX, Long maxX, Font f)
    {
        super(minX, maxX, f);
    }

    public long typical_2_5_10_scale(FontRenderContext frc, int width)
    {
        // try ever coarser scales until the labels fit in the width
        nextScale:
        for (int si = 0;;  ++si)
        {
            // n is the integer tick count deltaX/scale; a scale is rejected when any label's width
            // times n exceeds the width, e.g. 30-pixel labels with deltaX 1000 and scale 100 need
            // 300 pixels.
            long
                scale = GraphHelper.decimalScaleL(si),
                n = deltaX() / scale;

            for (Iterator<Long>
                iter = axisIterator(scale);    iter.hasNext();    )
            {
                long
                    x = iter.next();
                Rectangle2D
                    b = f.getStringBounds(labelFor(x), frc);
                if (b.getWidth()*n > width)
                {
                    continue nextScale;
                }
            }

            return scale;
        }
    }
}
