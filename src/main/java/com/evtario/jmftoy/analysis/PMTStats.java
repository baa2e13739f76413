/*
 * Accumulates statistics for one version of one program map table: how often
 * current_next_indicator is set or clear, block sizes and positions, and CRC results. It then
 * prints them along with the table's program elements. Identity fields are read once from the
 * first decoder. compatible tells the caller whether a later table has the same version and so
 * belongs in these statistics.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;

import java.io.PrintWriter;
import java.util.List;

public class PMTStats {
	public final int PID;
	public final int version;
	public final int patVersion;
	public final int programNumber;
	public final int PCR_PID;

	/**
	 * Index 1 counts tables with current_next_indicator set, index 0 those with it clear.
	 */
	long[] currentNextIndicator = new long[2];
	BasicBlockStatistics bbs = new BasicBlockStatistics();
	List<PacketInterpreter> descriptors;
	CRCChecker crcstats = new CRCChecker();

	public PMTStats(int pid, ProgramMapTableDecoder decoder, int patVersion) {
		this.PID = pid;
		this.version = decoder.getVersionNumber();
		this.patVersion = patVersion;
		this.programNumber = decoder.getProgramNumber();
		this.PCR_PID = decoder.getPCRPID();
		this.descriptors = MPEGProgramMapTable.scanPIDDescriptors(null, decoder.getPIDInfoBuffer());
	}

	public boolean compatible(ProgramMapTableDecoder decoder) {
		return version == decoder.getVersionNumber();
	}

	public void analyze(ProgramMapTableDecoder decoder, long pktNum) {
		try {
			currentNextIndicator[decoder.getCurrentNextIndicator() ? 1 : 0]++;
		} catch (DecodeException e) {
			e.printStackTrace();
		}
		long truePCROffset = decoder.buffer.getTrueOffset(0);
		bbs.note(truePCROffset, pktNum, decoder.getLength());
		crcstats.check(decoder);
	}

	public void report(PrintWriter pw, PCRSpanner pcrSpanner) {
		pw.println("  --");
		pw.println("Program Map Table v" + version);
		pw.println(" from PAT v" + patVersion);
		pw.println(" for program " + programNumber);
		pw.println("PCR PID : " + PCR_PID);
		pw.println("current_next_indicator = 1 : [" + currentNextIndicator[1] + "]");
		pw.println("current_next_indicator = 0 : [" + currentNextIndicator[0] + "]");
		pw.println(crcstats.message());
		// The bit rate comes from the PCR spanner; of the scanned descriptors, only program
		// elements are printed, indented.
		bbs.bsReport(pw, null, pcrSpanner.mBitsPerSecond(), true);
		for (PacketInterpreter pi : descriptors) {
			if (pi instanceof ProgramElement) {
				ProgramElement pd = (ProgramElement)pi;
				pw.print(Util.indent("  ", pd.reportGuts()));
			}
		}
	}

}
