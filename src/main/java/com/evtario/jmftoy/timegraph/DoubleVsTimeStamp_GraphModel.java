/*
 * Stores a growing series of (timestamp, double) points and draws it as a polyline in red. It also
 * keeps running minimum and maximum values that GenericGraph uses for zoom limits. The x values
 * are kept as raw longs in xa and the y values in ya; only the first count entries are valid.
 * prepare must run before any render call, because it caches the window origin and spans that
 * every render call uses to map points to pixels.
 */
package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.decoders.TimeStamp;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class DoubleVsTimeStamp_GraphModel
  extends AbstractGraphModel<TimeStamp, Double>
{

  /**
   * Parallel to xa: index i in both arrays holds one point. Both start with 100 slots and are
   * grown together when full.
   */
  protected double ya[];
  protected long xa[];

  protected int count;
  {count = 0;}

  // caches
  protected TimeStamp windowMinX;
  /**
   * Window width as the long result of TimeStamp.minus, set by prepare.
   */
  protected long windowSpanX;
  protected double windowMinY;
  protected double windowSpanY;
  /**
   * minX and maxX are null until the first datum. minY and maxY read 0.0 until then, because they
   * are primitive fields.
   */
  protected TimeStamp minX;
  protected TimeStamp maxX;
  protected double minY;
  protected double maxY;

  public DoubleVsTimeStamp_GraphModel()
  {
    xa = new long[100];
    ya = new double[100];
  }

  public int count()
  {
    return count;
  }

  /**
   * Draws the segment from point idx to point idx+1. For the last point it draws nothing, because
   * that point has no successor yet.
   */
  public void renderSequential(Graphics2D g, Rectangle bounds, int idx)
  {
    if (idx+1 >= count)
      return;
    int sx1 = GraphHelper.interpolateTimeStampX(new TimeStamp(xa[idx]), windowMinX, windowSpanX, bounds.x, bounds.width);
    int sy1 = GraphHelper.interpolateDY(ya[idx], windowMinY, windowSpanY, bounds.y, bounds.height);
    int sx2 = GraphHelper.interpolateTimeStampX(new TimeStamp(xa[1+idx]), windowMinX, windowSpanX, bounds.x, bounds.width);
    int sy2 = GraphHelper.interpolateDY(ya[1+idx], windowMinY, windowSpanY, bounds.y, bounds.height);
    g.drawLine(sx1, sy1, sx2, sy2);
  }

  /**
   * Also draws the segment that arrives at idx from idx-1. This lets a point drawn without its
   * predecessor still join the existing line.
   */
  public void renderNonsequential(Graphics2D g, Rectangle bounds, int idx)
  {
    if (idx > 0)
      renderSequential(g, bounds, idx-1);
    renderSequential(g, bounds, idx);
  }

  public synchronized void prepare(
                                   Graphics2D g,
                                   GenericGraph.Window<TimeStamp, Double> window
                                   )
  {
    g.setColor(Color.RED);
    windowMinX = window.minX;
    windowSpanX = window.maxX.minus(windowMinX);
    windowMinY = window.minY.doubleValue();
    windowSpanY = window.maxY.doubleValue() - windowMinY;
  }

  public synchronized void addDatum(long ts, double y)
  {
    if (xa.length <= count) {
      // copy
      long xac[] = (long [])GraphHelper.expandedCopy(long.class, xa);
      double yac[] = (double [])GraphHelper.expandedCopy(double.class, ya);
      xa = xac;
      ya = yac;
    }
    // Runs before count is incremented, because maybeUpdateMinMax treats count == 0 as the first
    // point and seeds all four bounds from it.
    maybeUpdateMinMax(new TimeStamp(ts), y);
    int idx = count++;
    xa[idx] = ts;
    ya[idx] = y;
    // Reports the half-open range [idx, count), which always covers exactly the one new point.
    firePointsWereInserted(idx, count);
  } // end addDatum()

  protected void maybeUpdateMinMax(TimeStamp x, double y)
  {
    if (count > 0) {
      // else-if is enough here: after the first point min <= max, so no value can be below min and
      // above max at the same time.
      if (x.lt(minX))
        minX = x;
      else if (x.gt(maxX))
        maxX = x;
      if (y < minY)
        minY = y;
      else if (y > maxY)
        maxY = y;
    } else {
      maxX = minX = x;
      maxY = minY = y;
    }
  } // end maybeUpdateMinMax(TimeStamp, double)

  public TimeStamp getMinimumXDatum() { return minX; }
  public TimeStamp getMaximumXDatum() { return maxX; }
  public Double    getMinimumYDatum() { return minY; }
  public Double    getMaximumYDatum() { return maxY; }

}
