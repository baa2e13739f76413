/*
 * Plots jitter, meaning capture time minus PCR time in seconds, against capture time on an AWT
 * canvas. Bundle statistics arrive through the public addDatum, and interpolatePCRs turns them
 * into PCR points plus one interpolated point per buffered bundle. The private addDatum records
 * each point, widens the jitter range and writes it into a one-byte-per-pixel raster. That raster
 * backs an indexed-colour image that rerenderCache rebuilds on each resize or window change, and
 * paint draws the axes and that image. The axes are created on the first resize event, so paint
 * relies on a resize having happened first; the monitor on this guards the window and raster, and
 * each list's own monitor guards that list.
 */
package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.decoders.TimeStamp;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class JitterGrapher
extends Canvas
{
	/**
	 * Bundles not yet interpolated; interpolatePCRs trims it back to just the newest bundle after
	 * a successful pass.
	 */
	List<PcapJitter.PcapBundleStats> buffer = new ArrayList<PcapJitter.PcapBundleStats>();
	/**
	 * The data window is t0 (start time), tw (width in seconds), jitter0 (bottom) and jitterH
	 * (height); computeNewDataWindow replaces all four.
	 */
	double t0 = 0;
	double tw = 10;
	double jitter0 = 0;
	double jitterH = 1;
	double maxJitter = 0;
	boolean dynamic = true;
	/**
	 * Running jitter extremes across both point lists, used to fit the vertical window.
	 */
	double jitterMin, jitterMax;

	ArrayList<Datum> pcrData = new ArrayList<Datum>();
	ArrayList<Datum> packetData = new ArrayList<Datum>();
	
	/** Inner area where we can graph */
	protected java.awt.Rectangle innerGraph;
	
	/** Space at the outer edge of the component */
	protected java.awt.Insets forGraph;
	
	/** Window for Y axis labels */
	protected VerticalAxisDouble jitterAxis = null;
	
	/** Window for X axis labels */
	protected TimeAxis timeAxis = null;
	
	/**
	 * Once set by close, the window margin added past the data shrinks from 20% to 10%.
	 */
	boolean closed = false;

	protected final Color PCR_COLOR = new Color(0, 0, 128);
	protected final Color INTERP_COLOR = new Color(128, 255, 128);
	protected final Color SHADOW_COLOR = Color.RED;
	/**
	 * Palette for the raster's four byte values: 0 is empty, 1 is the shadow pixel below a point,
	 * 2 is a packet point and 3 is a PCR point.
	 */
	IndexColorModel icm = new IndexColorModel(8, 4, new byte[] {
		-1, -1, -128, 0
	}, new byte[] {
		-1, 0, -1, 0
	}, new byte[] {
		-1, 0, -0x80, -0x80
	});
	MemoryImageSource graphCache;
	protected byte[] raster;

	public JitterGrapher() {
		forGraph = new Insets(5, 5, 5, 5);
		innerGraph = innerGraphRect(forGraph);
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// getGraphics only returns a usable context once the canvas is displayed, so the
				// axes are built here rather than in the constructor.
				if (jitterAxis == null) {
					// first paint
					Font f = getGraphics().getFont();
					jitterAxis = new VerticalAxisDouble(f);
					timeAxis = new TimeAxis(f);
				}
				adjustAxisCanvases();
				rerenderCache();
			}
		});
	}

	protected synchronized void rerenderCache() {
		rerenderCache_();
	}

	private void rerenderCache_() {
		
		innerGraph = innerGraphRect(forGraph);
		// innerGraph keeps a negative height because it grows upward from the bottom baseline, so
		// negating gives the pixel row count; a 600-pixel canvas with 5-pixel insets gives h =
		// 590.
		int h = -innerGraph.height;
		int w = innerGraph.width;
		
		raster = new byte[w * h];
		Arrays.fill(raster, (byte) 0);
		// Every stored point is redrawn with a null Graphics, so no per-point repaint is requested
		// while rebuilding.
		synchronized (packetData) {
			for (Datum datum : packetData)
				paintDatum(null, datum, false, SHADOW_COLOR);
		}
		synchronized (pcrData) {
			for (Datum datum : pcrData)
				paintDatum(null, datum, true, SHADOW_COLOR);
		}
		// The image source wraps the same array that paintDatum later writes into, so live points
		// appear in later images.
		graphCache = new MemoryImageSource(w, h, icm, raster, 0, w);
	}

	protected void adjustAxisCanvases() {
		int x1 = forGraph.left;
		int y1 = forGraph.top;
		int y2 = this.getSize().height - forGraph.bottom;
		int x2 = this.getSize().width - forGraph.right;
		// The vertical axis occupies the left inset and the time axis the bottom inset, each
		// spanning the inner graph.
		jitterAxis.setWindowBounds(0, y1, x1, y2 - y1);
		timeAxis.setWindowBounds(x1, y2, x2 - x1, forGraph.bottom);
	}
	
	public void addDatum(PcapJitter.PcapBundleStats stats) {
		buffer.add(stats);
		if (stats.pcrs != null)
			interpolatePCRs();
	}
	
	public java.awt.Dimension getPreferredSize() {
		return new java.awt.Dimension(800, 600);
	}
	
	public void paint(java.awt.Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		
		// Only examine the PCR list for adequacy --
		// it's the sparser one
		synchronized (pcrData) {
			if (dynamic
					&& ! pcrData.isEmpty() && ! onGraph(pcrData.get(pcrData.size() - 1)))
				computeNewDataWindow(g2.getFontRenderContext());
		}

		jitterAxis.paint(g2);
		timeAxis.paint(g2);
		synchronized (this) {
			Image i = Toolkit.getDefaultToolkit().createImage(graphCache);
			// innerGraph.y is the bottom baseline and the height is negative, so their sum is the
			// top edge of the image.
			g.drawImage(i, innerGraph.x, innerGraph.y + innerGraph.height, null);
		}
	}

	protected void paintDatum(Graphics g, Datum datum, boolean pcrNotPacket,
			Color shadowColor)
	{
		int xp, yData;
		synchronized (this) {
			// Maps time to a column; with t0 = 0, tw = 10 and a width of 780, a point at 5 s lands
			// in column 390.
			xp = (int) (innerGraph.width * ((datum.pcapClock - t0) / tw));
			yData = (int) (innerGraph.height * ((datum.jitter() - jitter0) / jitterH));
			// yp is the raster row counted from the top; with a height of -590 and a point a
			// quarter of the way up, yData = -147 and yp = 443.
			int yp = yData - innerGraph.height;
			if (xp >= 0 && xp < innerGraph.width && yp >= 0
					&& yp < -innerGraph.height)
			{
				{
					int o = xp + yp * innerGraph.width;
					// Values only ever rise, so a PCR point (3) overrides a packet point (2),
					// which overrides a shadow pixel (1).
					byte q = (byte) (pcrNotPacket ? 3 : 2);
					if (o >= raster.length)
						new ArrayIndexOutOfBoundsException("blah")
								.printStackTrace();
					if (raster[o] < q)
						raster[o] = q;
					// The shadow pixel goes one row lower and only if that row is still inside the
					// raster.
					if (yp + 1 < -innerGraph.height) {
						o += innerGraph.width;
						if (raster[o] < 1)
							raster[o] = 1;
					}
				}
			}
		}
		// Live additions pass a Graphics and request a repaint of just the 1×2 pixel region; cache
		// rebuilds pass null.
		if (g != null) {
			int x = innerGraph.x + xp;
			int y = innerGraph.y + yData;
			repaint(x, y, 1, 2);
		}
	}

	/**
	 * Fits the window from the first PCR to the last. Time starts 1% of the span earlier and the
	 * width grows by 20%, or 10% once closed: PCRs at 100 s and 110 s give t0 = 99.9 and tw = 12.
	 * Jitter from 0.01 to 0.03 gives jitter0 = 0.009, and the height is max(0.024, 0.03) = 0.03.
	 */
	protected void computeNewDataWindow(FontRenderContext frc) {
		Datum d0 = pcrData.get(0);
		Datum dL = pcrData.get(pcrData.size() - 1);
		t0 = d0.pcapClock;
		tw = dL.pcapClock - t0;
		t0 -= tw * 0.01;
		if (closed)
			tw *= 1.1;
		else
			tw *= 1.2;
		
		jitter0 = jitterMin;
		jitterH = jitterMax - jitterMin;
		jitter0 -= jitterH * 0.05;
		jitterH = Math.max(jitterH * (closed ? 1.1 : 1.2), 0.03);
		
		jitterAxis.setDataBounds(0.0, jitterH);
		timeAxis.setDataBounds(0.0, tw);
		
		// Inset sizes depend on the axis label sizes, so the cache is rebuilt only after they
		// change; that rebuild also recomputes innerGraph.
		forGraph.bottom = timeAxis.guessHeight(frc);
		forGraph.left = jitterAxis.guessWidth(frc,
				this.getSize().height - forGraph.top - forGraph.bottom);

		rerenderCache();
		adjustAxisCanvases();
	}
	
	/**
	 * y0 is the bottom baseline and the height is returned negative; the rest of the class relies
	 * on both.
	 */
	protected java.awt.Rectangle innerGraphRect(java.awt.Insets forGraph) {
		java.awt.Dimension sz = this.getSize();
		int x0 = forGraph.left;
		int y0 = sz.height - forGraph.bottom;
		int w = sz.width - forGraph.left - forGraph.right;
		int h = -(sz.height - forGraph.top - forGraph.bottom);
		return new java.awt.Rectangle(x0, y0, w, h);
	}

	/**
	 * This is the computational core of this graph.
	 * 
	 * <p>Adds a PCR datum for the newest bundle if it carries a PCR, then
	 * interpolates a PCR value for every buffered bundle from the first and
	 * last PCRs in the buffer and adds those to the packet list.</p>
	 */
	protected void interpolatePCRs()
	{
		PcapJitter.PcapBundleStats lastBundle = buffer.get(buffer.size() - 1);
		if (lastBundle.hasPCR()) {
			Datum newDatum = new Datum(lastBundle.pcapTime,
					lastBundle.pcrs[0].pcr);
			addDatum(newDatum, pcrData);
		}
		
		TimeStamp.F firstPCR = null;
		long firstPCROffset = 0;
		TimeStamp.F lastPCR = null;
		long lastPCROffset = 0;
		long offset = 0;
		// offset accumulates the byte counts of earlier bundles, so each PCR position is an
		// absolute byte position in the buffer.
		for (PcapJitter.PcapBundleStats x : buffer) {
			if (x.hasPCR()) {
				if (firstPCR == null) {
					firstPCR = x.pcrs[0].pcr;
					firstPCROffset = offset + x.pcrs[0].offsetOfPCR();
				}
				PcapJitter.PcapBundleStats.PCRGob y = x.pcrs[x.pcrs.length - 1];
				lastPCR = y.pcr;
				lastPCROffset = offset + y.offsetOfPCR();
			}
			offset += x.byteCount;
		}
		if (firstPCR == null)
			throw new IllegalStateException("interpolatePCRs called"
					+ " with no PCRs in the buffer");
		
		// Maps byte position linearly to PCR. With the first PCR at byte 188, the last at byte
		// 1316 and 0.006 s between them, a bundle at byte 752 gets the first PCR plus 0.003 s.
		double deltaPCR = lastPCR.minus(firstPCR);
		long PCROffsetDelta = lastPCROffset - firstPCROffset;
		// When both PCRs share a byte position there is no slope, so the buffer is left intact to
		// collect another PCR.
		if (PCROffsetDelta == 0)
			return;

		// Locks are taken as this, then packetData, the same order rerenderCache uses.
		synchronized (this) {
			synchronized (packetData) {
				offset = 0;
				for (PcapJitter.PcapBundleStats x : buffer) {
					TimeStamp.F computedPCR = firstPCR.plus(deltaPCR
							* (offset - firstPCROffset)
							/ PCROffsetDelta);
					addDatum(new Datum(x.pcapTime, computedPCR), packetData);
					offset += x.byteCount;
				}
			}
		}
		
		// Keeping only the newest bundle makes it the start of the next interpolation span.
		buffer.clear();
		buffer.add(lastBundle);
	}

	/**
	 * Records the datum and widens the jitter range. If the datum lies on
	 * the graph it is painted at once; otherwise a repaint is scheduled
	 * when dynamic.
	 * @param newDatum
	 * @param dataPlane the list the datum is added to
	 */
	private void addDatum(Datum newDatum, ArrayList<Datum> dataPlane) {
		// The first point added to either list resets the range to that point's jitter alone.
		if (dataPlane.isEmpty())
			jitterMin = jitterMax = newDatum.jitter();
		else {
			if (newDatum.jitter() < jitterMin)
				jitterMin = newDatum.jitter();
			if (newDatum.jitter() > jitterMax)
				jitterMax = newDatum.jitter();
		}
		
		synchronized (dataPlane) {
			dataPlane.add(newDatum);
		}
		
		// Off-graph points are left to paint, which refits the window 10 ms later; on-graph points
		// are drawn at once.
		if (! onGraph(newDatum)) {
			if (dynamic)
				this.repaint(10);
		} else {
			Graphics g = getGraphics();
			paintDatum(g, newDatum, dataPlane == pcrData, SHADOW_COLOR);
		}
	}
	
	/**
	 * Checks only the right time edge, while both jitter edges are exclusive.
	 */
	protected boolean onGraph(Datum datum) {
		return datum.pcapClock < t0 + tw
				&& datum.jitter() > jitter0
				&& datum.jitter() < jitter0 + jitterH;
	}

	public void close() {
		closed = true;
	}
	
	/**
	 * Rounds down to a multiple of scale; for example, round(7.3, 2) is 6.
	 */
	static double round(double x, double scale) {
		return scale * Math.floor(x / scale);
	}

	/**
	 * Returns offsets from the window's left and bottom edges, or null when the bounds checks
	 * reject the point.
	 */
	public Point2D getDataCoordsForScreen(Point screen) {
		if (screen.x < innerGraph.x
				|| screen.x >= innerGraph.x + innerGraph.width)
			return null;
		if (screen.y >= innerGraph.y
				|| screen.y < innerGraph.y + innerGraph.height)
			return null;
		double t = tw * (screen.x - innerGraph.x) / innerGraph.width;
		double j = jitterH * (innerGraph.y - screen.y) / -innerGraph.height;
		return new Point2D.Double(t, j);
	}
	
	public static class Datum {
		double pcapClock;
		TimeStamp.F pcr;
		public Datum(double pcapClock, TimeStamp.F pcr) {
			super();
			this.pcapClock = pcapClock;
			this.pcr = pcr;
		}
		
		/**
		 * Positive jitter means the packet was captured later than its PCR time.
		 */
		public double jitter() { return pcapClock - pcr.asSeconds(); }
	}
	
	public static class TimeAxis
	extends HorizontalAxis<Double, Double, Double>
	{
		protected static final NumberFormat nf2;
		static {
			nf2 = NumberFormat.getInstance();
			nf2.setMinimumIntegerDigits(2);
		}

		public TimeAxis(Font f) {
			super(0.0, 1.0, f);
		}

		@Override
		protected Iterator<Double> axisIterator(Double scale) {
			return new AxisIterators.DoubleIterator(minX, maxX, scale);
		}

		@Override
		public int toScreenX(Double x, Double dx, int screenWidth,
				int screenX)
		{
			return screenX + (int) (x * screenWidth / dx);
		}

		@Override
		protected String labelFor(Double t) {
			return labelFor(t.doubleValue());
		}
		/**
		 * Formats whole seconds: 5 gives ":05", 65 gives "01:05" and 3725 gives "1:02:05".
		 */
		public static String labelFor(double sec) {
			int t = (int)sec;
			StringBuilder rval = new StringBuilder();
			int seconds = t % 60;
			int minutes = t / 60;
			rval.append(":" + nf2.format(seconds));
			if (minutes > 0) {
				int m = minutes % 60;
				int hours = minutes / 60;
				rval.insert(0, nf2.format(m));
				
				// hours are shown only when nonzero
				if (hours > 0) {
					rval.insert(0, hours + ":");
				}
			}
			return rval.toString();
		}
		
		@Override
		protected Double pickScale(FontRenderContext frc, int roughWidth) {
			// try ever coarser scales until the labels fit
			scales:
			for (int si = 0; ; si ++) {
				double scale = GraphHelper.timeScale(si);
				// A scale is rejected as soon as any label's width times the label count n exceeds
				// roughWidth; the loop has no upper bound and ends only when a scale fits.
				long n = (long) ((maxX - minX) / scale);
				Iterator<Double> iter = new AxisIterators.DoubleIterator(minX, maxX, scale);
				while (iter.hasNext()) {
					double x = iter.next();
					Rectangle2D b = super.f.getStringBounds(
							labelFor(x), frc);
					if (b.getWidth() * n > roughWidth)
						continue scales;
				}
				return scale;
			}
		}

		public void setWindowBounds(int x, int y, int w, int h) {
			super.bounds = new Rectangle(x, y, w, h);
		}
		
		@Override
		protected Double deltaX() { return maxX - minX; }
	}
}
