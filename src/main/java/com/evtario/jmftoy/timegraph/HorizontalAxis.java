/*
 * Draws a horizontal axis of tics and centred labels into a rectangle that the caller must assign
 * to bounds before painting; guessHeight tells how tall that rectangle should be. Subclasses
 * supply the scale, the tic offsets, the labels and the offset-to-pixel mapping, and paint
 * combines them.
 */
package com.evtario.jmftoy.timegraph;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

abstract public class HorizontalAxis<T, I, S> {
	
	protected Font f;
	
	protected T minX;
	protected T maxX;
	protected int ticLength = 5;
	
	/** location of axis & scale values */
	public Rectangle bounds = null;
	

	protected HorizontalAxis(T minX, T maxX, Font f) {
		if (null == f) { throw new NullPointerException(
			"font was null"); }
		this.minX = minX;
		this.maxX = maxX;
		this.f = f;
	}


	public void setDataBounds(T minX, T maxX) {
		this.minX = minX;
		this.maxX = maxX;
	}
	
	
	public T getMinX() {
		return minX;
	}
	
	
	public T getMaxX() {
		return maxX;
	}


	/**
	 * For bounds.y = 100, ticLength 5 and font ascent 10, each tic spans y 100 to 104 and its
	 * label baseline sits at 116: one pixel below the tic, plus the ascent. A null bounds is
	 * reported and skipped, not thrown.
	 */
	public void paint(Graphics2D g) {
		if (bounds == null) {
			new IllegalStateException(
				"asked to draw time axis "
				+ "before allocating graphical rectangle"
				).printStackTrace();
			return;
		}
		FontRenderContext frc = g.getFontRenderContext();
		int fontAscent = (int) f.getLineMetrics("", frc).getAscent();
		S scale = pickScale(frc, bounds.width);
		Iterator<I> iter = axisIterator(scale);
		while(iter.hasNext()) {
			I off = iter.next();
			String label = labelFor(off);
			Rectangle2D b = f.getStringBounds(label, frc);
			int x = toScreenX(off, deltaX(), bounds.width, bounds.x);
			g.drawLine(x, bounds.y, x, bounds.y+ticLength-1);
			// label centred below the tic
			int y = bounds.y + ticLength + 1 + fontAscent;
			g.drawString(label, x - (int)(b.getWidth()/2), y);
		}
	}
	
	
	protected abstract S deltaX();
	
	protected abstract int toScreenX(I offset, S dx,
			int width, int leftEdge);
	
	protected abstract String labelFor(I offset);

	protected abstract S pickScale(FontRenderContext frc, int width);

	protected abstract Iterator<I> axisIterator(S scale);
	

	/**
	 * Covers the tic, the one-pixel gap and a full line of text, the same parts paint uses.
	 */
	public int guessHeight(FontRenderContext frc) {
		LineMetrics lm = f.getLineMetrics("", frc);
		float fontHeight = lm.getHeight();
		return (int) fontHeight + 1 + ticLength;
	}
}
