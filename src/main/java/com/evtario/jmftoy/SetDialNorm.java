/*
 * Sets the dialnorm value in each AC-3 sync frame of a transport stream file, opened read-write
 * with no copy made. main takes the path and the new value from the arguments and scans the
 * packets. getAC3Scanner routes each AC-3 stream to a PerStream, which writes the value into each
 * frame's bit stream information. main ends by printing a timing report.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.AC3PacketScanner;
import com.evtario.jmftoy.analysis.GenericAC3Analyzer;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.ac3.AC3SyncFrame;
import com.evtario.jmftoy.pi.ac3.BitStreamInformation;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * A converter that uses <code>GenericAC3Analyzer</code> to
 * call <code>setDialnorm()</code> on every <code>BitStreamInformation</code>
 * instance.
 */
public class SetDialNorm extends GenericAC3Analyzer {
    private int newDialnorm;

    public SetDialNorm(int newDialnorm) {
	this.newDialnorm = newDialnorm;
    }

    public static void main(String argv[]) throws IOException {
	RandomAccessFile f = new RandomAccessFile(argv[0], "rw"); //$NON-NLS-1$
	// Integer.parseInt throws NumberFormatException for a non-numeric second argument, after the
	// file is already open.
	int newDialnorm = Integer.parseInt(argv[1]);
	FileByteSequence buffer = new FileByteSequence(f, argv[0]);
	List packets = new TransportPacketList(null, buffer);
	ScanTransportPackets scanner = new ScanTransportPackets(packets);

	SetDialNorm x = new SetDialNorm(newDialnorm);

	scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, x, null), null));

	Util.Timer timer = new Util.Timer();

	scanner.run();

	long elapsed = timer.elapsed();
	System.out.println(Util.elapsedTimeReport(packets, elapsed));
    }

    /**
     * Each stream gets its own PerStream, and all of them carry the same value.
     */
    public AC3PacketScanner getAC3Scanner(int PID, int streamID) {
	return new PerStream(PID, streamID, newDialnorm);
    }

    public static class PerStream implements AC3PacketScanner {
	public final int PID;
	public final int streamID;
	private int newDialnorm;

	public PerStream(int PID, int streamID, int newDialnorm) {
	    this.PID = PID;
	    this.streamID = streamID;
	    this.newDialnorm = newDialnorm;
	}

	public void skipGarbage(ByteSequence buffer) { }

	public void processAC3Packet(PacketInterpreter pkt) {
	    // The cast assumes every packet passed here is an AC3SyncFrame.
	    AC3SyncFrame frame = (AC3SyncFrame)pkt;
	    BitStreamInformation bsi = frame.bsi;
	    bsi.decoder.setDialnorm(newDialnorm);
	    int x = bsi.decoder.getDialnorm();
	    if (x != newDialnorm) {
	    }
	}

	public void ac3Postprocess() {
	}
    }
}
