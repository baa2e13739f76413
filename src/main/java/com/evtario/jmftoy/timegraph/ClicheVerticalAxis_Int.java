/*
 * An integer vertical axis whose tick step is picked from the font height, so that labels do not
 * crowd the available height, and whose labels are the plain decimal values.
 */
package com.evtario.jmftoy.timegraph;

import java.awt.Font;
import java.util.Iterator;

public class ClicheVerticalAxis_Int
  extends VerticalAxis<Integer, Integer, Integer>
{

  public ClicheVerticalAxis_Int(int minY, int maxY, Font font)
  {
    super(minY, maxY, font);
  }

  protected Iterator<Integer> axisIterator(Integer scale)
  {
    return new AxisIterators.IntegerIterator(minY, maxY, scale);
  }

  protected Integer deltaY()
  {
    return maxY - minY;
  }

  protected int toScreenY(Integer y, Integer dy, int screenHeight, int yOff)
  {
    // The dy argument is not used here: the span is always recomputed from the current bounds as
    // maxY - minY.
    return GraphHelper.interpolateIY(y, minY, maxY-minY, yOff, screenHeight);
  }

  protected String labelFor(Integer y)
  {
    return y.toString();
  }

  protected Integer pickScale(float fontHeight, int roughHeight)
  {
    int scaleIndex = 0;
    // Tries GraphHelper.decimalScaleL for indices 0, 1, 2 and so on, and stops at the first step
    // where the tick count (span / step, integer division) times twice the font height fits in
    // roughHeight. For example, if a step were 10, a span of 100 with a 10-pixel font would need
    // 10 * 20 = 200 pixels.
    while(((maxY.intValue()-minY.intValue())/GraphHelper.decimalScaleL(scaleIndex))*fontHeight*2.0f > roughHeight)
      scaleIndex++;
    return (int)GraphHelper.decimalScaleL(scaleIndex);
  }

}
