/*
 * Wires MPEG-1/2 video elements into a scanning chain and collects one video packet scanner, made
 * by the subclass, per stream found. For transport input, decideElementaryStream builds one chain
 * per elementary PID: an ElementaryStreamAssembler feeds a PESScanner, whose VideoStreamPicker
 * creates a VideoStreamAssembler and a subclass scanner for each stream it decides on. The
 * program-stream constructor builds the same PESScanner under key 0 and attaches it straight to
 * the given processor. allStreams gathers scanners from every picker, so it holds only streams
 * decided so far.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.analysis.ElementaryPacketScanner;
import com.evtario.jmftoy.analysis.ElementaryStreamAssembler;
import com.evtario.jmftoy.analysis.ElementaryStreamProcessor;
import com.evtario.jmftoy.analysis.ProgramElementDecider;
import com.evtario.jmftoy.analysis.VideoPacketScanner;
import com.evtario.jmftoy.analysis.VideoStreamAssembler;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

public abstract class GenericVideoScanner<R extends VideoPacketScanner> extends ProgramElementDecider.Simple
{
	/**
	 * Keyed by elementary PID; its key set decides whether a PID already has a chain.
	 */
	private TreeMap<Integer,PESScanner> pidStreamAssemblers = new TreeMap<Integer,PESScanner>();

	protected TreeMap<Integer,VideoStreamPicker> pidStats = new TreeMap<Integer,VideoStreamPicker>();

	public GenericVideoScanner()
	{
		super();
	}
	
	/** special case for program stream */
	public GenericVideoScanner(ElementaryStreamProcessor esp)
	{
		super();
		{
			// Program streams carry no PID, so the single chain is stored under key 0.
			Integer PID = Integer.valueOf(0);
			VideoStreamPicker streamDecider = new VideoStreamPicker();
			pidStats.put(PID,streamDecider);
			{
				PESScanner pidScanner = new PESScanner(0,streamDecider);
				pidStreamAssemblers.put(PID,pidScanner);
				esp.addCallback(pidScanner);
			}
		}
	}

	public void decideElementaryStream(ProgramElement elt, ScanTransportPackets scanner, int PCR_PID)
	{
		if (elt.decoder.isMPEG12())
		{
			int pid = elt.decoder.getElementaryPID();
			// A repeated call for the same PID adds nothing, so no packet is scanned twice.
			if (!pidStreamAssemblers.containsKey(pid))
			{
				VideoStreamPicker streamDecider = new VideoStreamPicker();
				pidStats.put(pid,streamDecider);
				PESScanner pidScanner = new PESScanner(pid,streamDecider);
				pidStreamAssemblers.put(pid,pidScanner);
				ElementaryStreamAssembler esa = new ElementaryStreamAssembler(pid);
				esa.addCallback(pidScanner);
				scanner.addCallback(esa);
			}
		}
	}

	/**
	 * Subclasses return their own video packet scanner for the given PID and stream.
	 */
	public abstract R makeVideoPacketScanner(int PID,int streamID);

	// PESScanner.SimpleStreamDecider callback; 
	public class VideoStreamPicker extends PESScanner.SimpleStreamDecider
	{
		public Collection<R> allStreams = new ArrayList<R>();
		@Override
		public ElementaryPacketScanner decideStream_(int PID, int streamID)
		{
			VideoStreamAssembler essa = new VideoStreamAssembler(streamID);
			// The subclass scanner receives the reassembled stream from the VideoStreamAssembler
			// and is also kept in allStreams.
			R ess = makeVideoPacketScanner(PID,streamID);
			essa.addCallback(ess);
			allStreams.add(ess);
			return essa;
		}
	}
	
	public Collection<R> allStreams()
	{
		// Builds a new list on each call, so callers may change it without touching the pickers.
		Collection<R> rval = new ArrayList<R>();
		for (VideoStreamPicker perPid : pidStats.values())
			rval.addAll(perPid.allStreams);
		return rval;
	}
}
