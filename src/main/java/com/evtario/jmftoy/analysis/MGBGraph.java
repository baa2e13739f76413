/*
 * Draws a live chart of packets per second for each PID. Samples arrive as Gobs through the inner
 * Reporter. addGob stores and draws each one at once, and paint redraws all stored samples: for
 * each coloured PID, a horizontal segment runs from the previous sample's time to this sample's
 * time, at height count divided by deltaT. The fields minT, dt and maxPPS set the scale for both
 * screenX/screenY and the axes, and the first resize creates the axes.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.timegraph.JitterGrapher;
import com.evtario.jmftoy.timegraph.VerticalAxisDouble;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MGBGraph extends Canvas {

	protected double 	minT = 0;
	protected double  	dt = 60;    	  	// covered time interval (sec)
	protected int   	maxPPS = 10;    // max packets per second

	public boolean dynamic = true;       	// update range automatically
	
	protected VerticalAxisDouble packetPerSecondAxis;
	protected JitterGrapher.TimeAxis timeAxis;
	
	protected ArrayList<Gob> data = new ArrayList<Gob>();
	
	protected Insets forGraph = new Insets(0,0,0,0);

	private boolean closed=false;
	
	/**
	 * One report sample: tm is its time, deltaT is the interval its counts cover, and perPid maps
	 * a PID to an array whose first element is that PID's count.
	 */
	public static class Gob {
		double tm;
		int totalPackets;
		double deltaT;
		Map<Integer,int[]> perPid;
		
		public Gob(double tm, int totalPackets, double deltaT, Map<Integer,int[]>perPid) {
			this.deltaT = deltaT;
			this.perPid = perPid;
			this.tm = tm;
			this.totalPackets = totalPackets;
		}
	}
	
    public MGBGraph(){
    	this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// The axes need a font from getGraphics, so they are built on the first resize,
				// which also lays them out; later resizes only reposition them.
				if (MGBGraph.this.packetPerSecondAxis==null) {
					Graphics2D g = (Graphics2D)MGBGraph.this.getGraphics();
					Font f = g.getFont();
					MGBGraph.this.packetPerSecondAxis = new VerticalAxisDouble(f);
					MGBGraph.this.timeAxis = new JitterGrapher.TimeAxis(f);
					MGBGraph.this.computeNewDataWindow(g.getFontRenderContext());
				} else
					MGBGraph.this.adjustAxisCanvases();
			}
		});
    }
    
    public Dimension getPreferredSize() {
    	return new Dimension(800,600);
    }
    
    protected void adjustAxisCanvases() {
    	int x1 = forGraph.left;
    	int y1 = forGraph.top;
    	int y2 = getSize().height - forGraph.bottom;
    	int x2 = getSize().width - forGraph.right;

    	packetPerSecondAxis.setWindowBounds(0, y1, x1, y2-y1);
    	timeAxis.setWindowBounds(x1, y2, x2-x1, forGraph.bottom);
    }
    
    /**
     * Recompute the size of this graph and resize the axes appropriately
     * @param frc
     */
    protected void computeNewDataWindow(FontRenderContext frc) {
    	// With samples, the window spans the first to the last time plus margins: times 10 and 70
    	// give dt 60, minT 9.4 and, when not closed, dt 72. With no samples, the previous minT and
    	// dt are kept.
    	if (!data.isEmpty()) {
    		Gob d0 = (Gob) data.get(0);
    		Gob dL = (Gob) data.get(data.size()-1);
    		minT = d0.tm;
    		dt = dL.tm - minT;
    		minT -= dt*0.01;
    		if (closed)
    			dt *= 1.10;	// leave a margin
    		else 
    			dt *= 1.20;	// leave a margin
    	}
    	packetPerSecondAxis.setDataBounds(0.0,(double) maxPPS);
    	timeAxis.setDataBounds(0.0, dt);
    	forGraph.bottom = timeAxis.guessHeight(frc);
    	forGraph.left = packetPerSecondAxis.guessWidth(frc, getSize().height - forGraph.top - forGraph.bottom);
    	adjustAxisCanvases();
    }

    public synchronized void paint(Graphics g) {
    	Dimension sz = getSize();
    	Rectangle r = graphBounds(sz);
    	
    	Double lastT = null;
    	
    	Graphics2D g2 = (Graphics2D)(g);
    	{
    		Graphics2D g3 = (Graphics2D)(g2.create());
    		g3.setClip(r.x,r.y,r.width,r.height);
    		for (Gob gob : data) {
    			paintData(g3, gob, lastT);
    			lastT = gob.tm;
    		}
    	}
    	packetPerSecondAxis.paint(g2);
    	timeAxis.paint(g2);
    }
    
	private Rectangle graphBounds(Dimension sz) {
		return new Rectangle(forGraph.left,forGraph.top,
				sz.width-forGraph.left-forGraph.right,
				sz.height-forGraph.top-forGraph.bottom);
	}
    
    private void paintDatum(Graphics g, Gob gob, Rectangle subCanvas, Double lastT, int pid) {
		int x1 = screenX(gob.tm, subCanvas);
		int x0;
		if (lastT==null) {
			x0 = x1 - 5;   // out of range...
		} else {
			// Starting one pixel after the previous sample's x keeps adjacent segments from
			// sharing a pixel.
			x0 = screenX(lastT, subCanvas)+1;
		}
		
		Integer packetCount = packetsForPID(gob, pid);

		if (packetCount!=null) {
			int y = screenY(packetCount.intValue() / gob.deltaT, subCanvas);
			g.drawLine(x0, y, x1, y);
		}
	}

	/**
	 * A negative pid selects the total count; a PID missing from perPid gives null, and paintDatum
	 * then draws nothing.
	 */
	public static Integer packetsForPID(Gob gob, int pid) {
		if (pid < 0)
			return gob.totalPackets;
		
		int[] packetRate =(int[])gob.perPid.get(pid);
		if (packetRate==null)
			return null;

		return (Integer)(packetRate[0]);
	}

	/**
     * Convert coordinates in the data space to coordinates in screen space (pixels)
     * @param t    time value
     * @return x-coordinate in the screen
     */
	protected int screenX(Double t, Rectangle bounds) {
		if (t==null) throw new NullPointerException("ouch");
    	// Example: with minT 0, dt 60 and width 600 at x 100, t 30 lands at 100 + 300 = 400.
    	return (int)((t-minT) * bounds.width/dt) + bounds.x;
	}
	protected int screenY(double packetCount, Rectangle bounds) {
		// Rates grow upward from the bottom row: height 200, maxPPS 10 and rate 5 give 199 - 100 =
		// 99.
		return bounds.height - 1 - (int)(bounds.height * packetCount / maxPPS);
	}
	
	Map<Integer,Color> pidColors = new TreeMap<Integer,Color>();
	
	protected synchronized void addGob(Gob x) {
		Double lastT;
		if (data.isEmpty()) 
			lastT = null;
		 else 
			lastT = data.get(data.size()-1).tm;
	
		Graphics2D g2 = (Graphics2D)getGraphics();
		
		if (dynamic) {
			boolean tweaked = false;
		    if (x.tm > minT + dt) {	// We have run off the high end
		    	// Running past the window end stretches dt to 1.5 times the span from minT: minT
		    	// 0, dt 60 and tm 80 give dt 120.
		    	dt = 1.5 * (x.tm - minT);   
		    	tweaked = true;
    		}
		    
		    if (x.totalPackets > maxPPS) {
		    	// The check uses the raw count, not count/deltaT; 20 packets against a maxPPS of
		    	// 10 give ceil(21.0) = 21.
		    	maxPPS = (int)Math.ceil(x.totalPackets * 1.05);
		    	tweaked = true;
		    }
		    
		    // The axes come with the first resize, which computes the window itself.
		    if (tweaked && packetPerSecondAxis != null) {
		    	computeNewDataWindow(g2.getFontRenderContext());
		    	repaint(100);
		    }
		}
		
		data.add(x);
		paintData(g2, x, lastT);
	}

	protected void paintData(Graphics2D g2, Gob x, Double lastT) {
		for (Map.Entry<Integer, Color> kv : pidColors.entrySet()) {
			// A null colour ends the loop, so no PID after it in sort order is drawn.
			if (null == kv.getValue()) break;
			g2.setColor(kv.getValue());
			paintDatum(g2, x, graphBounds(getSize()), lastT, kv.getKey());
		}
	}
	public void changePIDColors(Map<Integer, Color> newPIDColors) {
		pidColors = new TreeMap<Integer, Color>(newPIDColors);
		repaint(1);
	}
	
    /**
     * Turns each report into a Gob; the pids list goes unused and closeReport does nothing.
     */
    public class Reporter implements MGB.Reporter {
		public void closeReport(ArrayList<Integer> pids) {
		}

		public void reportHandler(double t_n, int totalPackets, double deltaT, List<Integer> pids, Map<Integer,int[]> totals) {
				MGBGraph.this.addGob(new Gob(t_n, totalPackets, deltaT, totals)); 
		}
    }
}
