/*
 * Estimates a transport stream's rate from program clock references. As a scanner, it records
 * every PCR together with the file offset of its packet, feeds each pair to a LeastSquaresFit, and
 * passes every packet to a PCRSpanner. transportPostprocess reports the fitted line, the rate
 * taken from its slope, a duration based on the PCRSpanner's rate, and each PCR's deviation from
 * the line. getTransportRate gives a quicker estimate from the first and last PCR on one PID. main
 * prints that estimate and then runs the full scan.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * compute average transport rate by extracting
 * program clock references from adaptation headers in pids.  Computes
 * least-squares regression line to fit regions between observed PCRs.
 * TODO: reasonableness tests -- limit slopes, call attention to large
 * errors.
 */
public class TransportRate implements TransportStreamScanner
{
	private PrintWriter pw;

	protected int nPackets = 0;
	protected long totalBytes = 0;
	protected int nAdaptations = 0;
	protected int nExceptions = 0;

	/**
	 * Collects (offset, PCR) pairs; transportPostprocess calls finish before it reads the sums,
	 * slope and intercept.
	 */
	protected LeastSquaresFit lsf = new LeastSquaresFit();
	public PCRSpanner sp = new PCRSpanner();
	
	/**
	 * PCRs are kept in arrival order so that, after the fit, each deviation and the gap between
	 * consecutive offsets can be computed.
	 */
	protected ArrayList<PCRGob> pcRs = new ArrayList<PCRGob>();
	
	public TransportRate(PrintWriter pw)
	{
		this.pw = pw;
	}
	
	
	/**
	 * Only garbage events add to nPackets and totalBytes; processTransportPacket leaves them
	 * unchanged.
	 */
	public void processGarbage(PacketInterpreter p)
	{
		nPackets++;
		totalBytes += p.getLength();
	}
	
	/**
	 * The 90 kHz PCR base clock. The factor 300 used below converts these ticks to 27 MHz units.
	 */
	public static final int SYSTEM_CLOCK_2 = 90000;
	
	@Override
	public void processTransportPacket(MPEGTransportPacket p, ScanTransportPackets s)
	{
		try {
			// The spanner check has its own try, so a failure there does not stop the adaptation
			// check below.
			sp.checkPCR(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			TransportPacketAdaptationDecoder adaptation = p.decoder.getAdaptation();
			// Packets without an adaptation field return here and are not counted in nAdaptations.
			if (adaptation == null) 
				return;
			nAdaptations++;
			if (adaptation.getPCRFlag()) {
				// x is the byte offset and y is the PCR, so the fit regresses PCR on offset and
				// its slope is in ticks per byte.
				long x = adaptation.getTruePCROffset();
				TimeStamp.F y = adaptation.getProgramClockReference();
				pcRs.add(new PCRGob(x, y));
				lsf.add(x, y);
			}
		} catch (Exception e) {
			nExceptions++;
			e.printStackTrace(pw);
		}

	}

	@Override
	public void transportPostprocess()
	{
		lsf.finish();
		pw.println();
		pw.println(" sum(x_i) = " + lsf.sumX);
		pw.println(" sum(x_i^2) = " + lsf.sumX2);
		pw.println(" sum(x_i y_i) = " + lsf.sumXY);
		pw.println(" mean(x_i) = " + lsf.meanX);
		pw.println(" mean(y_i) = " + lsf.meanY);
		pw.println(" ss_xx = " + lsf.ssXX);
		pw.println(" ss_xy = " + lsf.ssXY);
		
		pw.println(" y_PCR = " +
				lsf.intercept.asDouble() + " + " + lsf.slope + " x_OFF");
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(3);
		// Ticks per second divided by ticks per byte gives bytes per second; a slope of 0.09 gives
		// 90000/0.09 = 1,000,000 bytes/s, printed as 1 Mbytes/s and 8 Mbits/s.
		double byteRate = SYSTEM_CLOCK_2 / lsf.slope; // bytes/second
		pw.println(nf.format(byteRate / (1000*1000)) + " Mbytes/s");
		pw.println(nf.format(8 * byteRate / (1000*1000)) + " Mbits/s");
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(true);
		// Megabits divided by the spanner's Mbit/s gives seconds; for example, 40,000,000 bytes at
		// 8 Mbit/s gives 320/8 = 40 s.
		double span = (totalBytes*8) / (1000.0*1000.0) / sp.mBitsPerSecond();
		pw.println("transport stream length: " + nf.format(span) + " seconds");
		
		pw.println("\n\npackets[" + nPackets + "]\n" + 
				"adaptation[" + nAdaptations + "]\n" +
				"exceptions[" + nExceptions + "]");
		
		pw.println();
		
		double [] deviation = new double[pcRs.size()];
		// Both bounds start at 0, so the reported jitter range always includes zero.
		double mindev = 0, maxdev = 0;
		long maxrgn = 0, last = 0;
		int i = 0;
		nf.setMaximumFractionDigits(6);
		for (PCRGob pcr : pcRs) {
			// Observed PCR minus the fitted PCR at the same offset, in 90 kHz ticks.
			deviation[i] = pcr.PCR.minus(lsf.interpolateRhino(pcr.byteOffset));
			pw.println(" deviation " + nf.format(300 * deviation[i]) + " subpcrs");
			mindev = Math.min(deviation[i], mindev);
			maxdev = Math.max(deviation[i], maxdev);
			// last starts at 0, so the first interval runs from the start of the file to the first
			// PCR.
			maxrgn = Math.max(pcr.byteOffset - last, maxrgn);
			last = pcr.byteOffset;
			i++;
		}
		nf.setMaximumFractionDigits(4);
		pw.println("jitter : " + nf.format(mindev) + " .. " +
				nf.format(maxdev) + " pcrs");
		pw.println("jitter : " + nf.format(300 * mindev) + " .. " +
				nf.format(300 * maxdev) + " subpcrs");
		
		pw.println("biggest interval between PCRs: " + maxrgn + " bytes = " +
				nf.format(maxrgn / byteRate) + " seconds");
		pw.println();
		pw.println("analysis complete.");
	}
	
	
	/**
	 * The rate is (O1-O0)*8 bits over (T1-T0) ticks, times 90000 ticks per second. For example,
	 * PCRs 1,000,000 bytes and 45000 ticks apart give 8,000,000/45000*90000 = 16,000,000 bits/s.
	 */
	public static double getTransportRate(TransportPacketBag bag, int PCR_PID) throws IOException
	{
		long scan = 0;
		TimeStamp.F T0;
		long O0;
		
		// find first PCR
		
		PCR:
			for (;;) {
				// The forward loop has no end test; it leaves only on finding a PCR or when
				// findPacketAt or getPID throws, since both sit outside the try.
				MPEGTransportPacketDecoder pkt = bag.findPacketAt(scan);
				scan +=188;
				if (PCR_PID != pkt.getPID())
					continue;
				try {
					TransportPacketAdaptationDecoder adapt = pkt.getAdaptation();
					if (adapt == null) continue;
					if (adapt.getPCRFlag()) {
						T0 = adapt.getProgramClockReference();
						O0 = adapt.getTruePCROffset();
						break PCR;
					}
				} catch (Exception e) {
					// keep looking -- but report exceptions.
					e.printStackTrace();
				}
			}
		
		// find last PCR, scanning backwards from the end of the stream
		
		scan = bag.getStreamLength() - 188;
		MPEGTransportPacketDecoder pkt;
		do {
			pkt = bag.findPacketAtOrBefore(scan);
			// In a do-while, continue jumps to the condition, which steps back 188 bytes from this
			// packet's true offset.
			if (PCR_PID != pkt.getPID())
				continue;
			TimeStamp.F T1;
			long O1;
			try {
				TransportPacketAdaptationDecoder adapt = pkt.getAdaptation();
				if (adapt == null || !adapt.getPCRFlag())
					continue;
				T1 = adapt.getProgramClockReference();
				O1 = adapt.getTruePCROffset();
			} catch (Exception e) {
				// keep looking -- but report exceptions.
				e.printStackTrace();
				continue;
			}
			// should really check if we ran off beginning of file
			// but presumably found at least one PCR and isn't worth
			// going all log(n) to check for one last PCR
			if (T1 == T0)
				throw new EOFException("too few PCRs to calculate a bit rate");
			return ((O1 - O0) * 8)
					/ (T1.minus(T0)) * SYSTEM_CLOCK_2;
		} while ((scan = pkt.buffer.getTrueOffset(0) - 188) >= 0);
		throw new IllegalStateException("how did we get here?");
	}

	
	
	@SuppressWarnings("resource")
	public static void main(String[] args) throws IOException
	{
		LinkedList<String> argv = new LinkedList<String>(Arrays.asList(args));
		boolean stdout = false;
		
		// Only one leading "-stdout" is accepted here, and the next argument is the file name.
		if (!argv.isEmpty() && "-stdout".equals(argv.get(0))) {
			stdout = true;
			argv.removeFirst();
		}
		PrintWriter pw;
		if (stdout) {
			// This writer has no autoflush, so output appears at the flush at the end of main.
			pw = new PrintWriter(System.out);
		}
		else {
			pw = new PrintWriter(JTextAreaWritable.jigger("transport rate"));
		}
		TransportRate x = new TransportRate(pw);
		
		RandomAccessFile raf = new RandomAccessFile(argv.get(0), "r");
		FileByteSequence fbs = new FileByteSequence(raf, argv.get(0));
		TransportPacketList packets = new TransportPacketList(null, fbs);
		pw.print("transport rate appears to be : ");
		// The quick two-PCR estimate is printed before the full scan starts.
		pw.println(getTransportRate(new TransportPacketBag(fbs), PictureHunter.findPCRPID(packets, 100000)));
		
		ScanTransportPackets scanner = new ScanTransportPackets(packets, true);
		scanner.addCallback(x);
		
		// The scan runs on the calling thread and calls back into x, ending with its postprocess
		// report before the flush.
		scanner.run();
		pw.flush();
	}
}
