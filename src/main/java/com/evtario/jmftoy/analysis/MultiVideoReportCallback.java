/*
 * Wires per-PID and per-stream analysis callbacks as program elements and PES stream ids are
 * discovered. decideElementaryStream registers an assembler and checks on the transport scanner
 * for each new PES PID. decideStream is then asked about each new stream id within a PID and
 * returns the assembler to feed, attaching report scanners only the first time a stream id is
 * seen.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.PESScanner;
import com.evtario.jmftoy.StreamDecider;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.ScanTransportPacketsAndReport;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.TreeMap;

public class MultiVideoReportCallback extends ProgramElementDecider.Simple
	implements StreamDecider 
{
	TreeMap<Integer, ElementaryStreamAssembler> pids = new TreeMap<Integer, ElementaryStreamAssembler>();		
	TreeMap<Integer, ProgramElement> elements = new TreeMap<Integer, ProgramElement>();
	protected ScanTransportPacketsAndReport scanner;
	protected PCRSpanner pcrSpanner;
	protected final MultiPidReport mpr;
	DiagnosticSink diagSink;
	/**
	 * For each PID, the stream ids whose report scanners are already built; an entry exists only
	 * for PES PIDs, which decideStream relies on for MPEG-1/2 and AC-3.
	 */
	TreeMap<Integer,TreeMap<Integer, Iterable<?>>> streamPerPid =
		new TreeMap<Integer,TreeMap<Integer, Iterable<?>>>();
	
	public MultiVideoReportCallback( ScanTransportPacketsAndReport scanner,
			PCRSpanner pcrSpanner, MultiPidReport mpr, DiagnosticSink diagSink ) {
		this.scanner = scanner;
		this.pcrSpanner = pcrSpanner;
		this.mpr = mpr;
		this.diagSink = diagSink;
	}

	public void decideElementaryStream(ProgramElement elt,
			ScanTransportPackets scanner, int PCR_PID) {
		int pid = elt.decoder.getElementaryPID();
		// A PID announced again keeps its first element and callbacks, so nothing is registered
		// twice.
		if( elements.containsKey(pid) )
			return;
		elements.put(pid, elt);
		
		if( elt.decoder.isPES() ) {
			// PCR reports are fed from the elementary stream assembler
			// of this PID
			ElementaryStreamAssembler esa = new ElementaryStreamAssembler(pid);
			pids.put( pid , esa );
			streamPerPid.put(pid,  new TreeMap<Integer, Iterable<?>>());
			scanner.addCallback(esa);
			esa.addCallback(new PESScanner(pid, this, diagSink));
			
            // PCR reports come from the scanner given to the constructor, while callbacks are
            // added to the scanner passed in here.
            ElementaryPacketScanner[] subscanners =
                this.scanner.buildPCRReports(pid);
            
            for( ElementaryPacketScanner subscanner : subscanners ) {
                esa.addCallback(subscanner);
            }
            
			esa.addCallback(new PESStats(pid, mpr));
			scanner.addCallback(new LatePTSScanner(pid, PCR_PID, diagSink));
			scanner.addCallback(new CheckPUSI(pid, diagSink));
		}
		
		if( elt.decoder.isMPEG12() ) {
			// the VideoPacketScanners are built in decideStream when a
			// stream id is first encountered
			scanner.addCallback(new CheckRandomAccessIndicator(diagSink, PCR_PID,
					elt.decoder.getElementaryPID()));
		}
		if( elt.decoder.isH264() ) {
		}
	}

	// we have found a packet with a new stream id
	public Iterable<ElementaryPacketScanner> decideStream(int pid, int streamID) {
		ElementaryPacketScanner rval;
		ProgramElement elt = elements.get(pid);
		
		if( elt.decoder.isMPEG12() ) {
			VideoStreamAssembler essa = new VideoStreamAssembler(streamID);
			
			TreeMap<Integer, Iterable<?>> perStream = streamPerPid.get(pid);
			// Stream ids 0xE0 to 0xEF are MPEG video streams: 0xE1 & 0xF0 gives 0xE0, so it
			// qualifies, while 0xC0 does not. Later calls for the same id get a bare assembler
			// with no report scanners.
			if( ((streamID & 0xF0) == 0xE0)
					&& ! perStream.containsKey( streamID ) ) {
				VideoPacketScanner[] subscanners =
					scanner.buildVideoReports( pid, streamID, pcrSpanner );
				
				for( VideoPacketScanner subscanner : subscanners ) {
					essa.addCallback(subscanner);
				}

				Iterable<?> x = Arrays.asList(subscanners);
				perStream.put( streamID, x );
			}
			
			rval = essa;
		} else if( elt.decoder.isH264() ) {
			rval = new H264Checker(streamID, diagSink);
		} else if( elt.decoder.isAC3() ) {
			AC3StreamAssembler ac3sa = new AC3StreamAssembler(streamID);
            TreeMap<Integer, Iterable<?>> perStream = streamPerPid.get(pid);
            if( !perStream.containsKey(streamID) ) {
                FindAC3Holes fac3h = new FindAC3Holes(diagSink, pid, streamID);
                ac3sa.addCallback(fac3h);
                perStream.put(streamID, Arrays.asList(new FindAC3Holes[] { fac3h }));
            }
            rval = ac3sa;
		}
		else
			return new LinkedList<ElementaryPacketScanner>();
		
		return Arrays.asList(new ElementaryPacketScanner[] { rval } );
	}
}
