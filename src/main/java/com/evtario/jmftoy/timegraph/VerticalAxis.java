package com.evtario.jmftoy.timegraph;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

/**
 * Vertical Axis drawing helper
 * 
 * @param <T>	Data type of the axes
 * @param <I>   Data type of the increments over 
 * @param <S>   Data type of the scaled increment size
 */
public abstract class VerticalAxis<T,I,S> {
	Font f;
	protected T minY;
	protected T maxY;
	
	public Rectangle bounds = null;
	
	int ticLength = 5;
	
	/** Creates a new vertical axis showing values from minY to maxY.
	 * 
	 */
	protected VerticalAxis(T minY, T maxY, Font f) {
		if (null == f) { 
			throw new NullPointerException("font was null");
		}
		this.minY = minY;
		this.maxY = maxY;
		this.f = f;
	}
	
	public void setDataBounds(T minY, T maxY) {
		this.minY = minY;
		this.maxY = maxY;
	}


	/**
	 * Needs bounds to be set first, or it logs a stack trace and draws nothing. Ticks sit against
	 * the right edge of bounds, and each label ends just left of its tick.
	 */
	public void paint(Graphics2D g) {
		if (bounds == null) {
			new IllegalStateException("asked to draw time axis before allocating graphical rectangle").printStackTrace();
			return;
		}
		FontRenderContext frc = g.getFontRenderContext();
		
		LineMetrics lm = f.getLineMetrics("", frc);
		float fontAscent = lm.getAscent();
		float fontDescent = lm.getDescent();
		float fontHeight = fontAscent + fontDescent;
		
		// Tick spacing comes from the line height so that neighbouring labels do not overlap.
		S scale = pickScale(fontHeight, bounds.height);
		S dy = deltaY();
		Iterator<I> iter = axisIterator(scale);
		while (iter.hasNext()) {
			I time = iter.next();
			String label = labelFor(time);
			Rectangle2D stringBounds = f.getStringBounds(label, frc);
			
			int y = toScreenY(time, dy, bounds.height, bounds.y);
			int x2 = bounds.width + bounds.x;
			g.drawLine(x2 - ticLength, y, x2 - 1, y);

			int x = (int)(x2 - 1 - ticLength - stringBounds.getWidth());
			// Adding half the ascent lowers the baseline so the label sits roughly centered on its
			// tick.
			g.drawString(label, x, y + fontAscent/2);			
		}
	}
	
	/** Predicts how wide this axis will need to be to accomodate the vertical
	 * numbers it will show.  
	 */
	public int guessWidth(FontRenderContext frc, int roughHeight) {
		LineMetrics lm = f.getLineMetrics("", frc);
		float fontHeight = lm.getHeight();
		S scale = pickScale(fontHeight, roughHeight);
		int rval = 0;
		Iterator<I> iter = axisIterator(scale);
		while (iter.hasNext()) {
			I y = iter.next();
			Rectangle2D stringBounds = f.getStringBounds(labelFor(y), frc);
			if (stringBounds.getWidth() > rval) {
				rval = (int)stringBounds.getWidth();
			}
		}
		// The widest label, plus one pixel and the tick length.
		return rval + 1 + ticLength;
	}
	
	protected abstract Iterator<I> axisIterator(S scale);

	protected abstract S deltaY();

	/** Picks a tick spacing so that the labels fit into the given height.
	 * 
	 */
	protected abstract S pickScale(float fontHeight, int roughHeight);

	/**
	 * Maps a data value to a screen row inside the band from yOff to yOff plus screenHeight.
	 */
	protected abstract int toScreenY(I y, S yRange, int screenHeight, int yOff);

	protected abstract String labelFor(I time);
}
