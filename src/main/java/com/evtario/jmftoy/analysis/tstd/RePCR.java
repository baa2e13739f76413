/*
 * Applies a linear remap to the PCR in each transport packet's adaptation field as the scanner
 * walks the packets. main sets this up for a file named on the command line and prints how long
 * the scan took.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.analysis.TransportStreamScanner;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Rewrites every PCR in a transport stream as slope * PCR + intercept.
 * 
 */
public class RePCR implements TransportStreamScanner {
	
	private double intercept;
	private double slope;
	
	public RePCR(double slope, double intercept) {
		this.intercept = intercept;
		this.slope=slope;
	}

	@Override
	public void processGarbage(PacketInterpreter interpreter) {
		
	}

	@Override
	public void processTransportPacket(MPEGTransportPacket pkt,
			ScanTransportPackets scanner) {
		// Packets with no adaptation field, or whose adaptation field has no PCR flag, are left
		// untouched.
		if(!pkt.decoder.hasAdaptation()) return;
		try {
			TransportPacketAdaptationDecoder adaptation = pkt.decoder.getAdaptation();
			if(!adaptation.getPCRFlag()) return;
			TimeStamp.F pcr = adaptation.getProgramClockReference();
			// E.g. slope 2 and intercept 10 turn PCR 1000 into 2010.
			double pcr2 = slope*pcr.asDouble()+intercept;
			adaptation.setProgramClockReference(pcr2);
		} catch (Exception e) {
			// A failure is printed, and scanning continues with the next packet.
			e.printStackTrace();
		}
	}

	@Override
	public void transportPostprocess() {

	}
	
	public static void main(String[] argv) throws IOException {
		// The arguments are the file path, the slope and the intercept, and the file is opened in
		// read-write mode.
		RandomAccessFile f = new RandomAccessFile(argv[0],"rw");
		FileByteSequence buffer = new FileByteSequence(f,argv[0]);
		List packets =
			new TransportPacketList(null,buffer);
		double slope = Double.parseDouble(argv[1]);
		double intercept = Double.parseDouble(argv[2]);
		ScanTransportPackets scanner = new ScanTransportPackets(packets);
		scanner.addCallback(new RePCR(slope,intercept));
		Util.Timer timer = new Util.Timer();
		scanner.run();
		long elapsed = timer.elapsed();
		System.out.println(Util.elapsedTimeReport(packets, elapsed));
	}
}
