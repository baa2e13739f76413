/*
 * Tallies transport-header flags over the packets passed to analyze. Each call counts the error
 * indicator, the priority flag and the two-bit scrambling value, and, when an adaptation field
 * exists, its discontinuity, random-access and splicing flags. report then prints the totals.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;

import java.io.IOException;
import java.io.PrintWriter;

public class TransportHeaderStats
{
	public long errorFlagCount;
	public long priorityCount;
	/**
	 * Indexed directly by the two-bit scrambling field, so indices run from 0 to 3.
	 */
	public long [] scramblingControlCount = new long[4];
	public long discontinuityCount;
	public long randomAccessCount;
	public long splicingCount;
	
	public void analyze(MPEGTransportPacket p)
	{
		if (p.decoder.getTransportErrorIndicator())
			this.errorFlagCount++;
		if (p.decoder.getTransportPriority())
			this.priorityCount++;
		this.scramblingControlCount[p.decoder.getTransportScramblingControl()]++;
		// Header counts above are already updated, so a packet whose adaptation field fails to
		// decode still counts in them. The failure is only printed.
		try {
			if (p.decoder.hasAdaptation()) {
				TransportPacketAdaptationDecoder ad = p.decoder.getAdaptation();
				if (ad.getDiscontinuityIndicator())
					this.discontinuityCount++;
				if (ad.getRandomAccessIndicator())
					this.randomAccessCount++;
				if (ad.getSplicingPointFlag())
					this.splicingCount++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DecodeException e) {
			e.printStackTrace();
		}
		
	}

	public void report(PrintWriter pw)
	{
		pw.println("count[transport_error_indicator] = " + this.errorFlagCount);
		pw.println("count[transport_priority] = " + this.priorityCount);
		// Only scrambling values that occurred are printed; the other counters are printed even
		// when zero.
		for (int i = 0; i < this.scramblingControlCount.length; i++) {
			if (this.scramblingControlCount[i] > 0)
				pw.println("count[transport_scrambling_control="+i+"] = " + this.scramblingControlCount[i]);
		}
		pw.println("count[discontinuity_indicator] = " + this.discontinuityCount);
		pw.println("count[random_access_indicator] = " + this.randomAccessCount);
		pw.println("count[splicing_point_flag] = " + this.splicingCount);
	}

}
