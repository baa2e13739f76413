/*
 * Rewrites drifting decode and presentation timestamps of interlaced MPEG-2 video in a copy of a
 * transport stream. main copies the input file, opens the copy read-write and runs repairDTS,
 * which scans the transport packets with a RepairDTS as the program's element decider. For each
 * new video PID, decideElementaryStream wires an ElementaryStreamAssembler into a PESScanner,
 * which feeds a VideoStreamAssembler and a Rhino per stream id. Each Rhino keeps a running decode
 * time, seeded by the first timestamp and advanced per picture, and rewrites PES header timestamps
 * that are one or more units away from it.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.CheckPTSDrift;
import com.evtario.jmftoy.analysis.ElementaryPacketScanner;
import com.evtario.jmftoy.analysis.ElementaryStreamAssembler;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.analysis.ProgramElementDecider;
import com.evtario.jmftoy.analysis.VideoPacketScanner;
import com.evtario.jmftoy.analysis.VideoStreamAssembler;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.video.SequenceHeaderDecoder;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.video.PictureCodingExtension;
import com.evtario.jmftoy.pi.video.PictureHeader;
import com.evtario.jmftoy.pi.video.SequenceExtension;
import com.evtario.jmftoy.pi.video.SequenceHeader;
import com.evtario.jmftoy.pi.video.Slice;
import com.evtario.jmftoy.repair.CrushAudio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.TreeMap;

public class RepairDTS extends ProgramElementDecider.Simple {
    /**
     * One entry per video PID, so a stream that is announced again is not wired twice.
     */
    private TreeMap<Integer, ElementaryPacketScanner> pidStreamAssemblers
	= new TreeMap<Integer, ElementaryPacketScanner>();

    public void decideElementaryStream(ProgramElement elt, ScanTransportPackets scanner, int PCR_PID) {
	if (!elt.decoder.isVideo())
	    return;
	int pid = elt.decoder.getElementaryPID();
	if (pidStreamAssemblers.containsKey(pid))
	    return;
	ElementaryPacketScanner pidScanner = new PESScanner(pid, new MyStreamDecider());
	pidStreamAssemblers.put(pid, pidScanner);

	// Packets flow from the scanner to esa and on to pidScanner, with a separate chain for each
	// PID.
	ElementaryStreamAssembler esa = new ElementaryStreamAssembler(pid);
	esa.addCallback(pidScanner);
	scanner.addCallback(esa);
    }

    public static void main(String argv[]) throws IOException {
	String fname = argv[0];
	// The input is copied whole, so the repairs change only the output file; the elapsed-time
	// report uses the input's length.
	String ofname = CrushAudio.maybePopupDialog(argv);
	long start = System.currentTimeMillis();
	long bytes = new File(fname).length();
	copyFile(new File(fname), new File(ofname));
	RandomAccessFile raf = new RandomAccessFile(ofname, "rw"); //$NON-NLS-1$
	FileByteSequence fbs = new FileByteSequence(raf, ofname);
	repairDTS(fbs);
	raf.close();
	long elapsed = System.currentTimeMillis() - start;
	System.out.println(Util.elapsedTimeReport_(bytes, elapsed));
    }

    public static void copyFile(File src, File dst) throws IOException {
	FileInputStream istr = new FileInputStream(src);

	FileOutputStream ostr = new FileOutputStream(dst);
	byte[] buf = new byte[65536];
	int n;
	// read returns -1 at end of file, which ends the loop.
	while (0 < (n = istr.read(buf)))
	    ostr.write(buf, 0, n);
	istr.close();
	ostr.close();
    }

    public static void repairDTS(FileByteSequence fbs) {
	TransportPacketList tpl = new TransportPacketList(null, fbs);
	ScanTransportPackets stp = new ScanTransportPackets(tpl, true);
	RepairDTS x = new RepairDTS();

	stp.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, x, null), null));

	stp.run();
    }

    private static class Rhino implements VideoPacketScanner {
	private boolean progressiveSequence;
	private boolean lowDelay;
	
	private CheckPTSDrift.AccessUnit lastAccessUnit;

	public void preprocess() { }
	public void skipGarbage(ByteSequence buffer) { }
	

	/**
	 * Running decode time; -1 means no timestamp has seeded it yet.
	 */
	double time = -1;

	public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State st) {
	    try {
		if (pkt instanceof SequenceHeader) {
		    SequenceHeader hdr = (SequenceHeader)pkt;
		    int frameRateCode = hdr.decoder.getFrameRateCode();
		    // fieldPeriod is half the frame period and feeds nplDelta when the running time is
		    // advanced.
		    fieldPeriod = SequenceHeaderDecoder.framePeriod(frameRateCode) / 2.0;
		} else if (pkt instanceof SequenceExtension) {
		    SequenceExtension ext = (SequenceExtension)pkt;
		    progressiveSequence = ext.decoder.getProgressiveSequence();
		    lowDelay = ext.decoder.getLowDelay();
		} else if (pkt instanceof PictureHeader) {
		    PictureHeader ph = (PictureHeader)pkt;
		    lastAccessUnit = new CheckPTSDrift.AccessUnit(ph);
		} else if (pkt instanceof PictureCodingExtension) {
		    PictureCodingExtension pce = (PictureCodingExtension)pkt;
		    if (lastAccessUnit != null)
			lastAccessUnit.update(pce.decoder);
		} else if (pkt instanceof Slice) {
		    try {
			// Checked at the first slice, when the picture header and coding extension are both
			// known; clearing it means later slices of the same picture repair nothing.
			check(lastAccessUnit); 
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		    lastAccessUnit = null;
		}
	    } catch (DecodeException e) {
		e.printStackTrace();
	    }
	}

	private void check(CheckPTSDrift.AccessUnit au) throws IOException {
	    if (progressiveSequence) {
		System.err.println("DTS analysis for progressive sequence NYI"); //$NON-NLS-1$
		if (lowDelay)
		    System.err.println("DTS analysis for low delay NYI"); //$NON-NLS-1$
	    } else if (lowDelay)
		System.err.println("DTS analysis for low delay NYI"); //$NON-NLS-1$
	    else
		nonProgressiveLatent(au);
	}

	public void debug1(Object value) { }

	private CheckPTSDrift.AccessUnit lastPorI;
	private double fieldPeriod;

	private void nonProgressiveLatent(CheckPTSDrift.AccessUnit au) throws IOException {
	    if (au == null) 
		return;

	    // 1. compute DTS for non-progressive, non-low-delay
	    TimeStamp DTS =
		au.DTS != null ? au.DTS :
		au.pictureCodingType == 3 /* B picture */ ? au.PTS :
		null;

	    debug1(DTS);
	    if (DTS != null) {
		// The first timestamp seeds time, so its own check finds no difference.
		if (time < 0) 
		    time = DTS.asLong();

		double x = DTS.till(time);

		debug1(" # " + x); //$NON-NLS-1$
		// A stamp one or more units off is set to the truncated running time; if the header
		// carries only a PTS, that field is rewritten instead.
		if (Math.abs(x) >= 1 && au.pesHeader != null) {
		    TimeStamp newDTS = new TimeStamp((long)time);
		    System.out.print("\nrepair " + DTS + " to " + newDTS); //$NON-NLS-1$ //$NON-NLS-2$
		    if (au.pesHeader.hasDTS())
			au.pesHeader.setDTS(newDTS);
		    else
			au.pesHeader.setPTS(newDTS);
		}
	    }

	    debug1("\n"); //$NON-NLS-1$

	    double delta = CheckPTSDrift.PerStream.nplDelta(au, lastPorI, fieldPeriod);

	    switch (au.pictureCodingType) {
	    case 2: // P picture
	    case 1: // I picture
		if (lastPorI != null && lastPorI.PTS != null) {
		    double x = lastPorI.PTS.till(time);
		    if (Math.abs(x) >= 1 && lastPorI.pesHeader != null) {
			TimeStamp newPTS = new TimeStamp((long)time);
			System.out.println("PTS repair " + lastPorI.PTS + " to " + newPTS); //$NON-NLS-1$ //$NON-NLS-2$
			lastPorI.pesHeader.setPTS(newPTS);
		    }
		}
		lastPorI = au;
		break;
	    default:
		break;
	    }

	    // Advancing after the checks leaves time at the expected decode time of the next picture.
	    time += delta;
	}

	public void videoPostprocess() {
	}
    }

    private static class MyStreamDecider extends PESScanner.SimpleStreamDecider {
	public ElementaryPacketScanner decideStream_(int PID, int streamID) {
	    // A fresh Rhino per stream keeps each stream's timing state separate.
	    final Rhino ess = new Rhino();
	    System.out.println("handling " + PID + ":" + streamID); //$NON-NLS-1$ //$NON-NLS-2$
	    VideoStreamAssembler rval = new VideoStreamAssembler(streamID);
	    rval.addCallback(ess);
	    return rval;
	}
    }
}
