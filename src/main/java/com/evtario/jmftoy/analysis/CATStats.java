/*
 * Accumulates statistics for the conditional access table sections of one table version. The
 * constructor fixes the version and parses the descriptors once, from the first section. A caller
 * uses compatible to check a later section's version and analyze to fold it in: analyze counts its
 * current_next_indicator, notes its position and length in BasicBlockStatistics and checks its
 * CRC. report prints all of it.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.decoders.ConditionalAccessTableDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.descriptors.CADescriptor;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class CATStats {
	public final int version;
	/**
	 * Index 1 counts sections whose current_next_indicator is set, and index 0 counts those where
	 * it is clear.
	 */
	long[] currentNextIndicator = new long[2];
	BasicBlockStatistics bbs = new BasicBlockStatistics();
	List<PacketInterpreter> descs;
	CRCChecker crcstats = new CRCChecker();

	public CATStats(ConditionalAccessTableDecoder decoder) {
		this.version = decoder.getVersionNumber();
		descs = ProgramDescriptor.scanDescriptors(null, decoder.getDescriptorsBuffer());
	}
	
	public boolean compatible(ConditionalAccessTableDecoder decoder) {
		return this.version == decoder.getVersionNumber();
	}
	
	public void analyze(ConditionalAccessTableDecoder decoder, long pktNum) {
		try {
			// A DecodeException leaves both counters unchanged, but the section is still noted and
			// CRC-checked.
			++currentNextIndicator[decoder.getCurrentNextIndicator() ? 1 : 0];
		} catch (DecodeException e) {
			e.printStackTrace();
		}

		final long truePCROffset = decoder.buffer.getTrueOffset(0);
		bbs.note(truePCROffset, pktNum, decoder.getLength());
		
		crcstats.check(decoder);
	}

	public void report(PrintWriter pw, PCRSpanner pcrSpanner) {
		pw.println("  --");
		pw.println("Conditional Access Table v" + version);
		pw.println("current_next_indicator = 1 : [" +currentNextIndicator[1]+"]");
		pw.println("current_next_indicator = 0 : [" +currentNextIndicator[0]+"]");
		
		pw.println(crcstats.message());
		
		// A null aggregate skips the byte-rate line; the PCR-derived bit rate turns byte gaps into
		// milliseconds.
		bbs.bsReport(pw, null, pcrSpanner.mBitsPerSecond(), false);

		Iterator iter = descs.iterator();
		while(iter.hasNext()) {
			Object d = iter.next();
			
			if (d instanceof CADescriptor) {
				CADescriptor cad = (CADescriptor)d;
				pw.println("  " + cad.describe());
			} else {
				pw.println("  " + d.getClass().getName());
			}
		}
	}
}
