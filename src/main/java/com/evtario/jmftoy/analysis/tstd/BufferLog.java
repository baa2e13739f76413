/*
 * Records buffer fills and drains as flows and turns them into a piecewise-linear buffer-level
 * graph, sent vertex by vertex to a GraphTarget. inflow and outflow each append a Flow2 plus its
 * running byte total. updateGraph then merges the fill and drain sequences, emitting a vertex at
 * each start or end point in startPCR order. Entries are trimmed once the cursors have moved well
 * past them, and all list and cursor state is guarded by this object's monitor.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.analysis.tstd.VideoBufferMB.Flow2;
import com.evtario.jmftoy.decoders.TimeStamp.D;

import java.util.ArrayList;
import java.util.List;

public class BufferLog {
	protected List<Flow2> fills = new ArrayList<Flow2>();
	protected List<Flow2> drains = new ArrayList<Flow2>();
	/**
	 * fillAccum.get(i) is the total bytes of fills 0 to i-1, so the level at any point is
	 * accumulated fills minus accumulated drains.
	 */
	protected List<Long> fillAccum = new ArrayList<Long>();
	protected List<Long> drainAccum = new ArrayList<Long>();
	protected GraphTarget gTarget;
	protected GraphVertex lastVertexGraphed = null;
	/**
	 * Index of the first fill or drain not yet fully graphed.
	 */
	protected int fillCursor = 0, drainCursor = 0;

	public static interface GraphTarget {
		void addVertex(GraphVertex vertex);
		void flush();
	}

	public BufferLog(GraphTarget gTarget) {
		this.gTarget = gTarget;
	}

	public void inflow(final D startPCR, final int bytes,
			final double bytesPerSecond, final ByteSequence buffer) {
		Flow2 f = new Flow2(startPCR, bytes, bytesPerSecond);
		
		synchronized (this) {
			fills.add(f);
	
			updateAccum(fillAccum, fills);
			updateGraph();
			
			fillCursor = removeOld(fillCursor, fills, fillAccum);
		}
		
		// Runs outside the lock; it is a hook for subclasses and is empty here.
		maybeOutflow(f, buffer);
	}
	
	protected static int removeOld(int origCursor, List<Flow2> fills,
			List<Long> accum) {
		// Once a cursor passes 50, the 40 oldest entries are dropped from the flow list and its
		// totals together, keeping their indexes aligned; cursor 51 becomes 11. The totals are not
		// rebased, and only differences between fill and drain totals are used.
		if (origCursor > 50) {
			fills.subList(0, 40).clear();
			accum.subList(0, 40).clear();
			return origCursor - 40;
		} else
			return origCursor;
	}

	protected static void updateAccum(List<Long> accum, List<Flow2> flows) {
		// Called right after the new flow is added, so the previous flow is at size-2. Fills of
		// 100 and then 50 bytes give totals [0, 100], and a third fill appends 150.
		if (accum.isEmpty()) {
			accum.add(0L);
		} else {
			long lastAccum = accum.get(accum.size() - 1).longValue();
			Flow2 lastFill = flows.get(flows.size() - 2);
			accum.add(lastAccum + lastFill.bytes);
		}
	}

	protected void maybeOutflow(Flow2 f, ByteSequence buffer) {}
	
	public synchronized void outflow(final D startPCR, final int bytes,
			final double bytesPerSecond, final ByteSequence buffer) {
		drains.add(new Flow2(startPCR, bytes, bytesPerSecond));

		updateAccum(drainAccum, drains);
		updateGraph();
		
		drainCursor = removeOld(drainCursor, drains, drainAccum);
	}

	public void noMoreInflow() {
		gTarget.flush();
	}
	
	/**
	 * Names which two events are compared next: the start or end of the current fill against the
	 * start or end of the current drain.
	 */
	enum GrapherStates {
		Fs_VERSUS_Ds,
		Fe_VERSUS_Ds,
		Fe_VERSUS_De,
		Fs_VERSUS_De
	}
	
	protected synchronized void updateGraph() {
		GrapherStates state = null;
		
		// Runs only while both a fill and a drain are pending, so vertices lag until the other
		// side has data.
		while (fillCursor < fills.size() && drainCursor < drains.size()) {

			// The graph begins at level 0 at the lesser startPCR of the first fill and the first
			// drain.
			if (null == lastVertexGraphed) {
				Flow2 firstFill = fills.get(0);
				Flow2 firstDrain = drains.get(0);
				addVertex(new GraphVertex(firstFill.startPCR.min(firstDrain.startPCR), 0));
			}

			Flow2 fill = fills.get(fillCursor);
			Flow2 drain = drains.get(drainCursor);
			GraphVertex lastVertex = lastVertexGraphed;
			
			// Each call rederives the state from the last vertex: a fill starting at or before it
			// is already in progress, and likewise for a drain.
			if (null == state) {
				if (fill.startPCR.le(lastVertex.when))
					state = GrapherStates.Fe_VERSUS_Ds;
				else if (drain.startPCR.le(lastVertex.when))
					state = GrapherStates.Fs_VERSUS_De;
				else
					state = GrapherStates.Fs_VERSUS_Ds;
			}
			
			switch (state) {
			case Fs_VERSUS_Ds:
				final long fillBytes = fillAccum.get(fillCursor).longValue();
				final long drainBytes = drainAccum.get(drainCursor).longValue();
				final double bufferLevel = fillBytes - drainBytes;
				// Whichever flow starts first gets a vertex at the level from completed flows
				// alone. The vertex is skipped unless it is later than the last one.
				if (fill.startPCR.lt(drain.startPCR)) {
					if (fill.startPCR.gt(lastVertex.when)) {
						addVertex(new GraphVertex(fill.startPCR, bufferLevel));
					}
					state = GrapherStates.Fe_VERSUS_Ds;
				} else {
					if (drain.startPCR.gt(lastVertex.when)) {
						addVertex(new GraphVertex(drain.startPCR, bufferLevel));
					}
					state = GrapherStates.Fs_VERSUS_De;
				}
				break;
				
			case Fe_VERSUS_Ds:
				// If the fill ends before the drain starts, its full bytes count and the fill
				// cursor advances. Otherwise the drain starts mid-fill and fill.bytesAt adds the
				// part already filled; totals of 1000 and 400 with bytesAt returning 94 give a
				// level of 694.
				if (fill.endPCR().lt(drain.startPCR)) {
					if (notRedundantVertex(fill, lastVertex)) {
						final long fillBytes2 = fillAccum.get(fillCursor).longValue() + fill.bytes;
						final long drainBytes2 = drainAccum.get(drainCursor).longValue();
						final double bufferLevel2 = fillBytes2 - drainBytes2;
						addVertex(new GraphVertex(fill.endPCR(), bufferLevel2));
					}
	
					fillCursor++;
					state = GrapherStates.Fs_VERSUS_Ds;
				} else {
					if (drain.startPCR.gt(lastVertex.when)) {
						final long fillBytes2 = fillAccum.get(fillCursor).longValue();
						final long drainBytes2 = drainAccum.get(drainCursor).longValue();
	
						final double bufferLevel2 = fillBytes2 - drainBytes2 + fill.bytesAt(drain.startPCR);
						
						addVertex(new GraphVertex(drain.startPCR, bufferLevel2));
					}
					
					state = GrapherStates.Fe_VERSUS_De;
				}
				break;
				
			case Fe_VERSUS_De:
				// Both flows are in progress, and whichever ends first gets the vertex. Its full
				// bytes count, the other flow's partial bytesAt is applied, and only that flow's
				// cursor advances.
				if (fill.endPCR().lt(drain.endPCR())) {
					if (notRedundantVertex(fill, lastVertex)) {
						final long fillBytes2 = fillAccum.get(fillCursor).longValue() + fill.bytes;
						final long drainBytes2 = drainAccum.get(drainCursor).longValue();
	
						final double bufferLevel2 = fillBytes2 - drainBytes2 - drain.bytesAt(fill.endPCR());
						
						addVertex(new GraphVertex(fill.endPCR(), bufferLevel2));
					}
	
					fillCursor++;
					state = GrapherStates.Fs_VERSUS_De;
				} else {
					if (notRedundantVertex(drain, lastVertex)) {
						final long fillBytes2 = fillAccum.get(fillCursor).longValue();
						final long drainBytes2 = drainAccum.get(drainCursor).longValue() + drain.bytes;
	
						final double bufferLevel2 = fillBytes2 - drainBytes2 + fill.bytesAt(drain.endPCR());
						
						addVertex(new GraphVertex(drain.endPCR(), bufferLevel2));
					}
	
					drainCursor++;
					state = GrapherStates.Fe_VERSUS_Ds;
				}
				break;
				
			case Fs_VERSUS_De:
				// The drain is under way. A fill starting before it ends gets a vertex with the
				// drained part subtracted; otherwise the drain ends first and its full bytes are
				// subtracted.
				if (fill.startPCR.lt(drain.endPCR())) {
					if (fill.startPCR.gt(lastVertex.when)) {
						final long fillBytes2 = fillAccum.get(fillCursor).longValue();
						final long drainBytes2 = drainAccum.get(drainCursor).longValue();
	
						final double bufferLevel2 = fillBytes2 - drainBytes2 - drain.bytesAt(fill.startPCR);
						
						addVertex(new GraphVertex(fill.startPCR, bufferLevel2));
					}
	
					state = GrapherStates.Fe_VERSUS_De;
				} else {
					if (notRedundantVertex(drain, lastVertex)) {
						final long fillBytes2 = fillAccum.get(fillCursor).longValue();
						final long drainBytes2 = drainAccum.get(drainCursor).longValue() + drain.bytes;
	
						final double bufferLevel2 = fillBytes2 - drainBytes2;
						
						addVertex(new GraphVertex(drain.endPCR(), bufferLevel2));
					}
	
					drainCursor++;
					state = GrapherStates.Fs_VERSUS_Ds;
				}
				break;
			}
		}
	}

	/**
	 * lastVertexGraphed feeds the duplicate checks and the state choice on the next pass.
	 */
	protected void addVertex(GraphVertex vertex) {
		gTarget.addVertex(vertex);
		lastVertexGraphed = vertex;
	}

	public static boolean notRedundantVertex(final Flow2 flow1,
			final GraphVertex lastVertex1) {
		// A flow for which isImpulse is true always yields an end vertex; any other flow yields
		// one only if it ends after the last vertex.
		return flow1.isImpulse() || flow1.endPCR().gt(lastVertex1.when);
	}
	
	public static class GraphVertex {
		/**
		 * bytes is the buffer level at when.
		 */
		public D when;
		public double bytes;

		public GraphVertex(D when, double bytes) {
			this.bytes = bytes;
			this.when = when;
		}
	}
}
