/*
 * Runs a scanner thread that cuts a PES elementary-stream buffer into access units and times their
 * removal. maybeOutflow appends every byte leaving the upstream stage to buffer, inflowPUSI
 * records where each PES packet starts, and registerDTS queues decode timestamps keyed by the byte
 * count at registration. scan takes units from the subclass's getNextAccessUnit and gives each the
 * next queued DTS, or the previous time plus the unit's duration. It outflows the unit at once,
 * then advances the buffer and drops passed markers. noMoreInflow closes the buffer, which lets
 * the scanner finish.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.analysis.PCRGob;
import com.evtario.jmftoy.analysis.ScanningByteSequence;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BufferLogPES extends BufferLog {
	protected ScanningByteSequence buffer = new ScanningByteSequence();
	/**
	 * Pending DTSs, oldest first, each paired with the buffer byte count at arrival; guarded by
	 * its own lock because registerDTS and scan run on different threads.
	 */
	protected List<PCRGob> DTSs = new ArrayList<PCRGob>();
	protected Thread t = null;

	/**
	 * Real buffer offsets where PES packets started, which PESCutoutBuffer uses to find the header
	 * bytes to skip.
	 */
	protected List<Long> PUSIMarkers = new ArrayList<Long>();

	protected BufferLogPES(BufferLog.GraphTarget gTarget) {
		super(gTarget);
	}

	public synchronized void start() {
		// A second call while a thread exists does nothing.
		if(null != t) return;

		Runnable r = new Runnable() { public void run() { scan(); }; };
		t = new Thread(r, "video drain scanner");
		t.start();
	}

	public void join() {
		Thread tmp;
		synchronized(this) {
			if(t == null)
				throw new IllegalStateException("you never started the thread");
			tmp = t;
		}

		try {
			tmp.join();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void maybeOutflow(VideoBufferMB.Flow2 flow, ByteSequence buffer) {
		super.maybeOutflow(flow, buffer);

		try {
			this.buffer.add(buffer);
			// An IOException from the append or the wait is printed, not thrown.
			this.buffer.waitTillBlocked();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void noMoreInflow() {
		buffer.close();
	}

	public void registerDTS(TimeStamp dts) {
		if(null == dts) throw new NullPointerException("WTF, mate?");

		synchronized(DTSs) {
			DTSs.add(new PCRGob(buffer.bytesSoFar(), new TimeStamp.F(dts, 0)));
		}
	}

	public void scan() {
		long cursor = 0;

		TimeStamp.D lastDTS = null;

		try {
			while(true) {

				AbstractAccessUnit au = getNextAccessUnit(cursor);

				if(null == au)
					break;

				TimeStamp.D when;
				synchronized(DTSs) {
					try {
						// A DTS is only consumed once the cursor reaches its byte offset. Units
						// before that point, and the first ones with no DTS at all, are timed from
						// lastDTS, which throws if no DTS has been seen yet.
						if(DTSs.isEmpty() || cursor < DTSs.get(0).byteOffset) {
							if(lastDTS == null)
								throw new IllegalStateException("unable to compute DTS");
							else
								when = lastDTS.plus(au.accessUnitPCRs());
						} else {
							when = DTSs.get(0).PCR.toD();
							DTSs.remove(0);
						}
					} catch(NullPointerException ex) {
						throw ex;
					}
				}

				debugPrint("access unit [" + au.bytesToRemove() + "]" + " ; t=" + when.asSeconds());
				// An infinite rate makes the removal instantaneous at when.
				outflow(when, (int)au.bytesToRemove(), Double.POSITIVE_INFINITY, new Subsequence(buffer, cursor, au.bytesToRemove()));

				lastDTS = when;
				cursor += au.bytesToRemove();
				// Bytes before cursor are no longer needed, and markers below it no longer matter
				// for cut-outs.
				buffer.advance(cursor);

				while(!(PUSIMarkers.isEmpty()) && PUSIMarkers.get(0) < cursor) {
					PUSIMarkers.remove(0);
				}
			}
		} finally {
			// The graph target is flushed even when the scan stops on an exception.
			gTarget.flush();
		}
	}

	public static void debugPrint(String s) {
	}

	public abstract AbstractAccessUnit getNextAccessUnit(long startPos);

	public static interface AbstractAccessUnit {
		long bytesToRemove();
		double accessUnitPCRs();
	}

	public void inflowPUSI(TimeStamp.D when, int bytes, double bps, ByteSequence buf) {
		// The marker is taken before inflow, so it points at the first byte of the new PES packet.
		PUSIMarkers.add(buffer.bytesSoFar());
		inflow(when, bytes, bps, buf);
	}
}
