/*
 * Builds a three-stage buffer chain for one PID, from transport buffer to multiplex buffer to
 * elementary buffer, with a logger on each link so the per-stage mixers record every fill and
 * drain. run feeds each matching transport packet to TB and checks drains after each one, then
 * signals the end of PCRs and drains once more. main reads packets from the file named on the
 * command line and runs the chain. It then prints the bytes left in MB's PES buffer and writes
 * each mixer's events to a file.
 */
package com.evtario.jmftoy.analysis.tstd;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.List;

public class Go {
	VideoBufferTB TB;
	VideoBufferMB MB;
	VideoBufferEB EB;

	public int PID;

	Mixer mixerTB = new Mixer();
	Mixer mixerMB = new Mixer();

	FlowLogger flTM;
	DrainLogger dlMT;

	Mixer mixerEB = new Mixer();

	DTSFlowLogger flME;
	DrainLogger dlEM;

	public Go(int PID, int streamID) throws IOException {

		TB = new VideoBufferTB();
		MB = new VideoBufferMB(streamID);
		EB = new VideoBufferEB();

		TB.srcMixer = mixerTB;
		flTM = new FlowLogger(MB, mixerMB);
		dlMT = new DrainLogger(TB, mixerTB);

		TB.setDestination(flTM, 90000.0 );

		flME = new DTSFlowLogger(EB, mixerEB);
		dlEM = new DrainLogger(MB, mixerMB);

		long Rmax = VideoBufferEB.rMaxBase(4, 8) * 1000000;
		// MB's size and rate, and EB's rate, are all derived from Rmax, and each is divided by 8.
		MB.bootstrap(dlMT, (Rmax * 4/750 + 1835008)/8 , Rmax*1.2 / 8);
		EB.bootstrap(dlEM, 229376, Rmax*1.2 / 8);

		MB.EB = flME;

		mixerTB.reset();
		mixerMB.reset();
		mixerEB.reset();

		EB.tgtMixer = mixerEB;

		this.PID = PID;
	}

	public void run(List<PacketInterpreter.Numbered> packets) {
		try {
		for(PacketInterpreter.Numbered pi : packets) {
			// Every packet is cast to a transport packet; any exception during the run is printed
			// and ends the run.
			MPEGTransportPacket pkt = (MPEGTransportPacket)pi;
			if(pkt.getPID() == this.PID) {
				TB.registerPacketArrival(pkt);

				TB.checkDrain();

			}
		}

		TB.noMorePCRs();

		TB.checkDrain();
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	public static void main(String [] argv) throws IOException
	{
		FileByteSequence fbs = new FileByteSequence(new RandomAccessFile(argv[0], "r"), argv[0]);
		TransportPacketList packets = new TransportPacketList(null, fbs);

		Go x = new Go(0x1e1, 0xea);
		x.run(packets);

		System.out.println(x.MB.pesBuffer.fbs.getLength() + " orphaned in MB");

		dumpMixer("/tmp/tb", x.mixerTB);
		dumpMixer("/tmp/mb", x.mixerMB);
		dumpMixer("/tmp/eb", x.mixerEB);
	}

	private static void dumpMixer(String fname, Mixer x) throws IOException
	{
		// Writes each recorded event's forGraph text, in order.
		PrintWriter pw = new PrintWriter(new FileWriter(fname));
		for(Mixer.Point p : x.events)
			pw.print(p.forGraph());
		pw.close();
	}
}
