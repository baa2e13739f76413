package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.PESIterator;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A JPanel containing a Graph that displays how full a buffer gets
 * given a particular consumption rate (demand) and
 * given a stream of Access Units, each of which is delivered by 
 * PES packets into a buffer. The buffer drains at the demand rate while
 * it is not being filled. When an AU is deposited, the buffer fills
 * instantaneously at infinite bandwidth. Whether the model is a reasonable
 * deduction about the correct demand rate depends on both 
 * (a) the time between DTS values of PES packets carrying AU data,
 * and (b) the fullest that the buffer ever gets. It is therefore useful
 * to run this on a sufficient number of AUs to show a "pattern"
 * through the GOP.
 */
@SuppressWarnings("boxing")
public class GraphBufferLevels extends JPanel {
	/**
	 * The model of the data being graphed
	 */
	protected DoubleVsTimeStamp_GraphModel model;
	
	/**
	 * The Graph representing the data
	 */
	protected GenericGraph<TimeStamp, TimeStamp, Long, Double, Double, Double> graph;
	
	/**
	 * @param bitRate drain rate of the buffer in bits per second
	 */
	public GraphBufferLevels(int bitRate) {
		super(new BorderLayout());
		model = new BufferGraphModel(bitRate);
		graph = canonicalGraph(model);
		add(graph);
	}
	
	/**
	 * Creates the GenericGraph object suitable for graphing buffer fullness
	 * vs time.
	 * @return a graph displaying the given model
	 */
	public static GenericGraph<TimeStamp, TimeStamp, Long, Double, Double, Double>
	     canonicalGraph(DoubleVsTimeStamp_GraphModel model) {
		GenericGraph<TimeStamp, TimeStamp, Long, Double, Double, Double> graph_
				= new GenericGraph<TimeStamp, TimeStamp, Long, Double, Double, Double>();
		Font f = new Font("sansserif", Font.PLAIN, 14);

		HorizontalAxis<TimeStamp, TimeStamp, Long> ha = new ClicheHorizontalAxis_TimeStamp(f);
		VerticalAxis<Double, Double, Double> va = new VerticalAxisDouble(f);
		// The initial window spans 90000 ticks, which is one second given the divide by 90000.0 in
		// addDatum, and 0 to 100 on the level axis.
		graph_.setAxes(ha, va, new GenericGraph.Window<TimeStamp, Double>(new TimeStamp(0), new TimeStamp(90000), 0.0, 100.0));
		graph_.addModel(model);
		
		return graph_;
	}
	
	/**
	 * Initiates the scan on a separate thread.
	 * @param iter
	 */
	private void startAnalysis(PESIterator iter) {
		// The scanner feeds the model and rescales the graph from this new thread rather than the
		// caller's.
		Thread t = new Thread(new PESScanner(iter, model, graph), "buffer level analysis");
		t.start();
	}

	/**
	 * Chooses to rescale the X and/or Y scales if the latest datum in
	 * the series is larger (either time or buffer level) than what could be
	 * graphed before. The X scale is rescaled multiplicatively, anticipating
	 * that some multiple of the current X scale might be needed. The Y scale
	 * grows to a little above the latest buffer level. 
	 * @param dts buffer depositing time of the latest PES
	 * @param bufferLevel buffer level after depositing the latest PES
	 */
	public static void maybeZoom(TimeStamp dts, double bufferLevel,
	                             GraphDataModel<TimeStamp, Double> model,
			                     GenericGraph<TimeStamp, TimeStamp, Long, Double, Double, Double> graph) {
		// This runs before the first addDatum, so the first window starts at that datum's time,
		// spans one second and tops out 10% above its level.
		if (model.count() < 1) {
			graph.setWindow(new GenericGraph.Window<TimeStamp, Double>(dts, dts.plus(90000), 0.0, bufferLevel * 1.1));
			return;
		}
		GenericGraph.Window<TimeStamp, Double> w = graph.getWindow();
		// Rescale only once a datum reaches the right or top edge; minX and minY are kept, so the
		// earliest data stay in view.
		if(!(dts.lt(w.maxX) && bufferLevel < w.maxY)) {
			TimeStamp maxX = w.maxX;
			// The span stretches to 1.5 times the elapsed time: minX 0 and dts 180000 give maxX
			// 270000.
			if(dts.ge(maxX)) maxX = w.minX.plus((dts.minus(w.minX) * 3) / 2);
			Double maxY = w.maxY;
			// A level of 5000 lifts the top to 5500.
			if(bufferLevel > maxY) maxY = 1.1 * bufferLevel;
			graph.setWindow(new GenericGraph.Window<TimeStamp, Double>(w.minX, maxX, w.minY, maxY));
		}
	}
	
	/**
	 * @param argv
	 * @throws java.io.IOException
	 */
	public static void main(String[] argv) throws IOException {
		String fname = argv[0];
		FileByteSequence fbs = new FileByteSequence(new RandomAccessFile(fname, "r"), fname);
		final PESIterator iter = new PESIterator(null, fbs);
		
		JFrame fr = new JFrame("graph PES buffer levels");
		// draining rate in bits per second
		BufferGraphModel model = new BufferGraphModel(3180000);
		final GenericGraph<TimeStamp, TimeStamp, Long, Double, Double, Double> g
		   = canonicalGraph(model);
		// These anonymous classes read the bounds from g, which is why g is final.
		ClicheDoubleZoomBrain vZoom = new ClicheDoubleZoomBrain(1) {    // vertical zoom
			public Double maximumDatum() { return g.getMaximumYDatum(); }
			public Double minimumDatum() { return g.getMinimumYDatum(); }
		};
		ClicheTimeStampZoomBrain hZoom = new ClicheTimeStampZoomBrain(1) {    // horizontal zoom
			public TimeStamp maximumDatum() { return g.getMaximumXDatum(); }
			public TimeStamp minimumDatum() { return g.getMinimumXDatum(); }
		};
		GraphPlus<TimeStamp, TimeStamp, Long, Double, Double, Double> gPlus
		   = new GraphPlus<TimeStamp, TimeStamp, Long, Double, Double, Double>(
				g,
				hZoom, vZoom,
				new ClicheSetOMatic_TimestampDouble(g)    // windowing decisions
				);
		g.addModel(model);
		fr.getContentPane().add(gPlus);
		
		Thread t = new Thread(new PESScanner(iter, model, g));
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		
		fr.pack();
		fr.setVisible(true);
	}
	
	/**
	 * Scans the PES stream and feeds the DoubleVsTimeStamp_GraphModel
	 * with the buffer level at each PES carrying a PTS, zooming the
	 * graph as needed.
	 */
	protected static class PESScanner implements Runnable {
		/**
		 * The iterator that will scan the PESs
		 */
		private final PESIterator iter;
		
		/**
		 * The model containing the data of PES DTS versus fullness of buffer
		 */
		protected DoubleVsTimeStamp_GraphModel model;
		
		/**
		 * The Graph object being manipulated. It is assumed to be the Graph
		 * object which has this object's model attached to it for display.
		 * Necessary so we can change the windowing when anything is added.
		 */
		protected GenericGraph<TimeStamp, TimeStamp, Long, Double, Double, Double> graph;
		
		/**
		 * @param iter
		 * @param model
		 * @param graph
		 */
		protected PESScanner(PESIterator iter, DoubleVsTimeStamp_GraphModel model, GenericGraph<TimeStamp, TimeStamp, Long, Double, Double, Double> graph) {
			this.iter = iter;
			this.model = model;
			this.graph = graph;
		}
		

		public void run() {
			double bufferLevel = 0;
			int count = 0;
			while(iter.hasNext()) {
				PacketInterpreter.Numbered pi = iter.next();
				count++;
				// Non-PES packets are counted but add nothing to the level.
				if(!(pi instanceof PESPacket)) continue;
				PESPacket pes = (PESPacket) pi;
				// Payload lengths accumulate in bytes; addDatum drains in bytes by dividing the
				// bit rate by 8.
				bufferLevel += pes.getPayloadBuffer().getLength();
				// Only a packet with a PTS deposits, so the bytes of earlier packets without one
				// are deposited with it.
				if(pes.decoder.hasPTS()) {
					try {
						TimeStamp dts = pes.decoder.getLogicalDTS();
						// do this before adding the datum since if buffer level
						// now exceeds the graphable, we know occasionally some lower times
						// will be cut off; better to zoom in
						maybeZoom(dts, bufferLevel, model, graph);
						// means two adjacent X values with very different Y
						model.addDatum(dts.asLong(), bufferLevel); 
						bufferLevel = 0;
						model.addDatum(dts.asLong(), bufferLevel);
					} catch (DecodeException e) {
						// The reset below the first addDatum is skipped here, so these bytes carry
						// into the next deposit.
						e.printStackTrace();
					}
				}
			}
			System.out.println(count + " packets scanned");
		}
		
	}
		
	/**
	 * Model showing buffer level vs time for generic stream.
	 * Assumes consumption rate is constant. The scanner adds each datum 
	 * twice, the second time at level zero, so as to graph a
	 * sawtooth appearance.
	 */
	public static class BufferGraphModel extends DoubleVsTimeStamp_GraphModel {
		/**
		 * in bits per second!
		 */
		private final int bitRate;

		/**
		 * Constructs a new model that will consume data at a given rate.
		 * @param bitRate in bits per second.
		 */
		public BufferGraphModel(int bitRate) {
			this.bitRate = bitRate;
		}

		/**
		 * Synchronized, so the append and the repair run as one step for other synchronized
		 * callers on this model.
		 */
		@Override
		public synchronized void addDatum(long ts, double y) {
			// Appending first puts the new point at count - 1 before the repair starts.
			super.addDatum(ts, y);
			if(y > 0) { // if new y is 0, then nothing will be adjusted
				// code below repairs progressively earlier data 
				// as need for higher buffer occupancy arrives
				int cursor = count - 1;
				// Points come in pairs at one time, a peak and then its drained level. So cursor
				// is a peak, cursor - 1 is the level left after the previous deposit and cursor -
				// 2 is the previous peak; cursor > 1 keeps cursor - 2 in range.
				while(cursor > 1) {
					double dts = xa[cursor];
					double bl =  ya[cursor];
					// subtract cursor-1 DTS from cursor DTS and convert to seconds
					double seconds = (dts - xa[cursor - 1]) / 90000.0;
					double afterDrain = ya[cursor - 1];
					// This is bl less what drains over the interval. For example, 3180000 bit/s
					// drains 397500 bytes/s, and 3600 ticks is 0.04 s or 15900 bytes, so a peak of
					// 20000 needs 4100.
					double neededBufferLevel = bl - bitRate * seconds / 8.0;
					if (neededBufferLevel <= afterDrain) 
						break;
					double delta = neededBufferLevel - afterDrain;
					// Raising the drained level and the previous peak by the same delta keeps that
					// earlier tooth's shape. The check then repeats one pair back, since the
					// raised peak may now demand more of the pair before it.
					ya[cursor - 1] = neededBufferLevel;
					ya[cursor - 2] = ya[cursor - 2] + delta;
					cursor = cursor - 2;
				}
				// Points from cursor up to count changed; one step back gives count - cursor = 3.
				if(cursor < count - 1) {
					System.out.println(count - cursor + " bufferjack");
					firePointsWereChanged(cursor, count);
				}
			}
		}
	
	}
}
