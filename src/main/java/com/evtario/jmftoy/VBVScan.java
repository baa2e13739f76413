/*
 * Prints the VBV delay of every picture header found in the video elementary streams of an MPEG
 * transport stream file, then a throughput report. main builds the packet scanner and attaches a
 * program-association analyzer whose program decider calls back into decideElementaryStream for
 * each program element. Video elements get a chain of elementary stream assembler, then
 * PESScanner, then AnalyzerForPES, then VideoStreamAssembler, then PerStream, and that last link
 * does the printing.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.ElementaryPacketScanner;
import com.evtario.jmftoy.analysis.ElementaryStreamAssembler;
import com.evtario.jmftoy.analysis.MultiPidReport;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.analysis.ProgramElementDecider;
import com.evtario.jmftoy.analysis.VideoPacketScanner;
import com.evtario.jmftoy.analysis.VideoStreamAssembler;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.pi.video.PictureHeader;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * A main that can conveniently initialize a simple VBV scan of an a/v
 * stream.
 */
public class VBVScan extends ProgramElementDecider.Simple {
	TreeMap<Integer, ElementaryPacketScanner> pidStreamAssemblers
												= new TreeMap<Integer, ElementaryPacketScanner>();
	TreeMap<Integer, AnalyzerForPES> pidStats = new TreeMap<Integer, AnalyzerForPES>();

	
	public void decideElementaryStream(final ProgramElement elt, 
								       final ScanTransportPackets scanner, 
			                           final int PCR_PID) {
		int pid = elt.decoder.getElementaryPID();
		
		// A PID is decided only the first time it is seen; non-video PIDs are stored with a null
		// scanner so that later calls skip them too.
		if(!pidStreamAssemblers.containsKey(pid)) {
			final ElementaryPacketScanner pidScanner = whatToDo(elt);
				
			pidStreamAssemblers.put(pid, pidScanner);
			// A null scanner means no scan is wanted for this element, so nothing is attached to
			// the transport scanner.
			if(pidScanner != null) {
				ElementaryStreamAssembler esa = new ElementaryStreamAssembler(pid);
				esa.addCallback(pidScanner);
				scanner.addCallback(esa);
			}
		}
	}

	/**  
	 * This probably seems silly, but having everything be ElementaryPacketScanners
	 * lets us add more types of scans without changing too much code/the API
	 */
	private ElementaryPacketScanner whatToDo(ProgramElement elt) {
		int pid = elt.decoder.getElementaryPID();
		if(elt.decoder.isVideo()) {
			AnalyzerForPES streamDecider = new AnalyzerForPES();
			// This runs at most once per PID, because decideElementaryStream checks
			// pidStreamAssemblers first.
			pidStats.put(pid, streamDecider);
			return new PESScanner(pid, streamDecider);
		}
		
		return null;
	}

	public static void main(String[] argv) throws IOException {
		RandomAccessFile f = new RandomAccessFile(argv[0], "r");  //$NON-NLS-1$
		FileByteSequence buffer = new FileByteSequence(f, argv[0]); 
		// Kept as a List because elapsedTimeReport sizes the input as packets.size() times 188
		// bytes.
		List packets = new TransportPacketList(null, buffer);
		ScanTransportPackets scanner = new ScanTransportPackets(packets);
		
		scanner.addCallback(new ProgramAssociationAnalyzer(
				new ProgramDecider(
						new MultiPidReport(), new VBVScan(), null
				), null));
		
		Util.Timer timer = new Util.Timer();
		
		// A failing scan is only printed, so the timing report below still appears.
		try { scanner.run(); }
		catch(Exception e) { e.printStackTrace(); }

		long elapsed = timer.elapsed();
		
		System.out.println(Util.elapsedTimeReport(packets, elapsed));
	}
	
	public static class AnalyzerForPES extends PESScanner.SimpleStreamDecider {
		public Collection<PerStream> allStreams = new ArrayList<PerStream>();
		
		@Override
		public ElementaryPacketScanner decideStream_(int PID, int streamID) {
			// Each PES stream ID gets its own assembler and PerStream, and every PerStream is also
			// kept in allStreams.
			VideoStreamAssembler essa = new VideoStreamAssembler(streamID);
			PerStream ess = new PerStream(PID, streamID);
			
			essa.addCallback(ess);
			allStreams.add(ess);
			
			return essa;
		}
	}

	public static class PerStream implements VideoPacketScanner {
		final int pid, streamID;
		
		public PerStream(int pid, int streamID) {
			this.pid = pid;
			this.streamID = streamID;
		}
		
		public void preprocess() { }
		public void skipGarbage(ByteSequence buffer) {}
		
		public void processVideoPacket(PacketInterpreter pkt, MPEGVideoStream.State st) {
			// Only picture headers produce output: one line per picture, giving the PID, the
			// stream ID and the VBV delay.
			if(pkt instanceof PictureHeader) {
				PictureHeader hdr = (PictureHeader) pkt;
				System.out.println(pid + " " + streamID + " " + hdr.decoder.getVBVDelay()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		
		
		public void videoPostprocess() { }
	}
}
