/*
 * Accumulates statistics for Program Association Table sections of one version and prints them.
 * The constructor copies the version and program list from the first section, and compatible tells
 * whether a later section shares that version. analyze then counts the section's
 * current_next_indicator, checks its CRC and records its size and position for report.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.PASectionDecoder;

import java.io.PrintWriter;

public class PATStats {
	public final int version;

	int transportStreamID;

	/**
	 * Index 1 counts sections with current_next_indicator set, and index 0 counts those with it
	 * clear.
	 */
	long currentNextIndicator[] = new long[2];
	
	BasicBlockStatistics bbs = new BasicBlockStatistics();
	CRCChecker crcstats = new CRCChecker();
	
	final PASectionDecoder.PATPID[] programs;
	
	public PATStats(PASectionDecoder decoder)
	{
		this.version = decoder.getVersionNumber();
		
		int n = decoder.getPIDCount();
		programs = new PASectionDecoder.PATPID[n];
		
		for( int i=0; i<programs.length; i++ ) {
			programs[i] = decoder.getPID(i);
		}
	}

	public boolean compatible(PASectionDecoder decoder) {
		return decoder.getVersionNumber() == version;
	}

	public void analyze(PASectionDecoder decoder, long pktNum) {
		transportStreamID = decoder.getTransportStreamID();
		
		try {
			// If the indicator can't be decoded, neither count changes, but the CRC and block
			// statistics are still recorded.
			currentNextIndicator[ decoder.getCurrentNextIndicator() ? 1 : 0 ] += 1;
		} catch (DecodeException e) {
			e.printStackTrace();
		}
		
		crcstats.check(decoder);
		long truePCROffset = decoder.buffer.getTrueOffset(0);
		bbs.note(truePCROffset, pktNum, decoder.getLength());
	}

	public void report(PrintWriter pw, PCRSpanner pcrSpanner) {
		pw.println("Program Association Table v" + version);
		pw.println("transport_stream_id : " + transportStreamID);
		pw.println("current_next_indicator = 1 : [" + currentNextIndicator[1] + "]");
		pw.println("current_next_indicator = 0 : [" + currentNextIndicator[0] + "]");
		pw.println(crcstats.message());
		bbs.bsReport(pw, null, pcrSpanner.mBitsPerSecond(), true);
		
		for( int i=0; i<programs.length; i++ ) {
			PASectionDecoder.PATPID program = programs[i];
			pw.println("program " + program.getProgramNumber() + " is in PID " + program.getPID());
		}
	}
}
