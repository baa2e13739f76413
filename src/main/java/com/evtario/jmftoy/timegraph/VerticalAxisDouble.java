/*
 * Double-valued vertical axis: the base class's paint and guessWidth call back into these methods
 * for tick step, tick iteration, screen mapping and labels. The range starts at 0..0 until
 * setDataBounds is called, and setWindowBounds must run before paint.
 */
package com.evtario.jmftoy.timegraph;

import java.awt.Font;
import java.awt.Rectangle;
import java.text.NumberFormat;
import java.util.Iterator;

public class VerticalAxisDouble extends VerticalAxis<Double,Double,Double> {

	protected NumberFormat nf = NumberFormat.getInstance();
	

	public VerticalAxisDouble(Font f) {
		super(0d, 0d, f);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(4);
	}

	@Override
	protected Iterator<Double> axisIterator(Double scale) {
		return new AxisIterators.DoubleIterator(minY, maxY, scale);
	}
	
	@Override
	protected Double deltaY() {
		return maxY - minY;
	}

	@Override
	public int toScreenY(Double y, Double yRange, int screenHeight, int yOff) {
		// Screen y grows downward, so minY lands at the bottom: with minY 0, range 10, height 100
		// and y 2.5, the result is yOff + 75.
		return (int)(yOff + screenHeight - screenHeight*(y - minY)/yRange);
	}

	@Override
	protected String labelFor(Double time) {
		return nf.format(time);
	}

	@Override
	protected Double pickScale(float fontHeight, int roughHeight) {
		// Steps the scale index up from -6 until the ticks, each given twice the font height, fit
		// in roughHeight.
		int si = -6;
		while (true) {
			double tickCount = deltaY()/GraphHelper.scaleD(si);
			if (Math.ceil(tickCount)*fontHeight*2 > roughHeight) {
				si += 1;
			} else {
				return GraphHelper.scaleD(si);
			}
		}
	}

	public void setWindowBounds(int x, int y, int w, int h) {
		bounds = new Rectangle(x,y,w,h);
	}
}
