package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.PrintWriter;
import java.util.TreeMap;

public class PESStats implements ElementaryPacketScanner {
	public final int PID;
    protected final MultiPidReport mpr;
    public long PESHeaderCount;
	public long[] scramblingCounts = new long[4];
	public long copyrightCount;
	public long priorityCount;
	/**
	 * Stream ids are the keys, so report lists each one once, in ascending order.
	 */
	protected TreeMap perStream = new TreeMap();
	
	public PESStats(int PID, MultiPidReport mpr) {
		super();
		this.PID = PID;
        this.mpr = mpr;
	}
	
	public void preprocess() {}
	
	public void processElementaryPacket(PESPacket pkt) {
		this.PESHeaderCount += 1;
		
		int streamID = pkt.getStreamID();
		// The optional fields are read only when hasOptionalPESHeader holds. A read failure is logged,
		// but the header and its stream id are still counted.
		if( pkt.decoder.hasOptionalPESHeader() ) {
			try {
				// The scrambling control is a two-bit value that indexes the four counters.
				scramblingCounts[pkt.decoder.getPESScramblingControl()] += 1;
				if( pkt.decoder.getCopyright() )
					copyrightCount += 1;
				if( pkt.decoder.getPESPriority() )
					priorityCount += 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		perStream.put(new Integer(streamID), Boolean.TRUE);
	}
	
	public void processElementaryGarbage(PacketInterpreter.Numbered pkt) {
	}
	
	public void postprocess() {
        mpr.get(PID).pesStats = this;
	}
	
	public void report(PrintWriter pw) {
		pw.println(this.PESHeaderCount + " PES headers");
		
		pw.println("stream ids : " +
				Util.join(perStream.keySet(), ", "));
		
		pw.print("PES_scrambling_control { ");
		boolean first = true;
		for( int i=0; i<scramblingCounts.length; i++ ) {
			long scramblingCount = scramblingCounts[i];
			if( scramblingCount > 0 ) {
				if( first ) {
					first = false;
				} else {
					pw.print(" ; ");
				}
				// Only nonzero counters are printed, each labelled by the two bits of its index: a
				// count of 5 at index 2 prints as [5] = 10.
				pw.print("[" + scramblingCount + "] = "
						+ O1(i&2) + O1(i&1));
			}
		}
		pw.println(" }");
		
		pw.println("copyright set " + copyrightCount +
				"/" + PESHeaderCount);
		pw.println("priority set " + priorityCount +
				"/" + PESHeaderCount);
	}

	public char O1(int x) { return x!=0 ? '1' : '0'; }
}
