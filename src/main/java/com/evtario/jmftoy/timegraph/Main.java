/*
 * Opens the transport stream file, shows a TimeGraph in the panel and starts a background thread
 * that walks every packet. Each packet's adaptation-field PCR goes to the graph. PID 0 is then
 * parsed as the PAT, giving pidProgramNumbers. PIDs listed there are parsed as PMTs, which
 * register programs and fill pespids, and PIDs in pespids.allPids are parsed as PES headers for
 * their PTS and DTS. Exceptions are printed per packet and per step, so one bad packet does not
 * stop the scan.
 */
package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Scans an MPEG transport stream file on a background thread and feeds
 * its PCRs, PTSes and DTSes, per PID, to a time graph.
 */
public class Main
extends JPanel
implements Runnable
{
	protected TransportPacketList packets;
	protected TimeGraph graph;

	/**
	 * Maps a PMT PID to its program number, taken from the latest PAT.
	 */
	Map<Integer, Integer> pidProgramNumbers = new TreeMap<Integer, Integer>();
	/**
	 * Last PMT version seen per program; a changed version re-registers the program.
	 */
	Map<Integer, Integer> pmtVersions = new TreeMap<Integer, Integer>();
	PESPIDs pespids = new PESPIDs();

	public Main(String fname)
	throws IOException
	{
		super(new BorderLayout());
		FileByteSequence fbs = new FileByteSequence(new RandomAccessFile(fname, "r"), fname);
		packets = new TransportPacketList(null, fbs);
		
		
		graph = new TimeGraph();
		add(graph);
		
		Thread t = new Thread(this, "time scanner");
		// Scanning starts inside the constructor, while main is still building the frame.
		t.start();
	}
	
	public void run() {
		try {
			for (PacketInterpreter.Numbered pi : packets) {
				if (! (pi instanceof MPEGTransportPacket))
					continue;
				MPEGTransportPacket pkt = (MPEGTransportPacket) pi;
				int pid = pkt.getPID();
				
				/*
				 * Adaptation
				 */
				try {
					// A failure here is printed and the packet still reaches the PAT, PMT and PES
					// step below.
					TransportPacketAdaptationDecoder adaptation
							= pkt.decoder.getAdaptation();
					if (adaptation != null) {
						if (adaptation.getPCRFlag()) {
							graph.addPCR(pid, pkt.index, adaptation.getProgramClockReference());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				/*
				 * PAT, PMT and PES
				 */
				try {
					Integer programNumber = pidProgramNumbers.get(pid);
					// PID 0 is always the PAT, and a known PMT PID is checked before PES
					// membership.
					if (pid == 0)
						parsePAT(pkt);
					else if (programNumber != null)
						parsePMT(pkt, programNumber);
					else if (pespids.allPids.contains(pid))
						parsePES(pkt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			System.out.println("packet scan complete");
		}
	}
	
	private void parsePAT(MPEGTransportPacket pkt)
		throws DecodeException, IOException
	{
		if (! pkt.getPayloadUnitStartIndicator())
			return;

		ByteSequence payload = pkt.decoder.getPayloadBuffer();
		// The first payload byte is the pointer field, so the section begins 1 + pointer bytes
		// into the payload.
		PASectionDecoder pat = new PASectionDecoder(new ShiftedSequence(payload, 1 + payload.getUnsignedByte(0)));
		
		TreeMap<Integer, Integer> newMap
				= new TreeMap<Integer, Integer>();
		for (int i = 0; i < pat.getPIDCount(); i++) {
			PASectionDecoder.PATPID x = pat.getPID(i);
			// The network (NIT) entry is not a program and is left out of the map.
			if (! x.isNIT())
				newMap.put(x.getPID(), x.getProgramNumber());
		}
		
		// Programs in the old map but absent from the new one are closed on the graph.
		Set<Integer> oldProgramNumbers = new TreeSet<Integer>(
				pidProgramNumbers.values());
		oldProgramNumbers.removeAll(newMap.values());
		
		graph.closePrograms(oldProgramNumbers);
		pidProgramNumbers = newMap;
	}

	protected void parsePMT(MPEGTransportPacket pkt, int programNumber)
		throws DecodeException, IOException
	{
		if (! pkt.getPayloadUnitStartIndicator())
			return;
		ByteSequence payload = pkt.decoder.getPayloadBuffer();
		ProgramMapTableDecoder pmt = new ProgramMapTableDecoder(
				new ShiftedSequence(payload, 1 + payload.getUnsignedByte(0)));

		Integer oldVersion = pmtVersions.get(programNumber);
		// A program is registered on its first PMT and again whenever the version number changes.
		if (oldVersion == null
				|| oldVersion != pmt.getVersionNumber())
		{
			graph.addProgram(programNumber, pmt);
			pespids.parse(programNumber, pmt);
			pmtVersions.put(programNumber, pmt.getVersionNumber());
		}
	}

	protected void parsePES(MPEGTransportPacket pkt)
		throws DecodeException, IOException
	{
		// PTS and DTS sit in the PES header, which appears only in a packet that starts a payload
		// unit.
		if (! pkt.decoder.getPayloadUnitStartIndicator())
			return;
		ElementaryPacketDecoder pes = new ElementaryPacketDecoder(
				pkt.decoder.getPayloadBuffer(), true);
		if (pes.hasPTS())
			graph.addPTS(pkt.getPID(), pkt.index, pes.getPTS());
		if (pes.hasDTS())
			graph.addDTS(pkt.getPID(), pkt.index, pes.getDTS());
	}

	public static void main(String[] argv)
	throws IOException 
	{
		// Requires the stream file path as the first argument.
		Main x = new Main(argv[0]);
		JFrame fr = new JFrame("time graph");
		fr.getContentPane().add(x);
		fr.pack();
		fr.setVisible(true);
	}
	
	public static class PESPIDs {
		/** Maps each program (by number) to the set of PES PIDs listed in
		 * its PMT; allPids holds the union over all programs. */
		Map<Integer, Set<Integer>> programs = new TreeMap<Integer, Set<Integer>>();
		
		public Set<Integer> allPids = new TreeSet<Integer>();
		
		public void setPID(int programNumber, int pid) {
			// The program must already have been blanked, as parse does; otherwise programs.get
			// gives no set.
			programs.get(programNumber).add(pid);
			allPids.add(pid);
		}
		
		public void blankProgram(int programNumber) {
			programs.put(programNumber, new TreeSet<Integer>());
			// allPids is rebuilt as a union, so a PID shared with another program stays listed.
			allPids = recompute();
		}

		public void removeProgram(int programNumber) {
			programs.remove(programNumber);
			allPids = recompute();
		}

		private Set<Integer> recompute() {
			TreeSet<Integer> pids = new TreeSet<Integer>();
			for (Set<Integer> programPIDs : programs.values())
				for (Integer pid : programPIDs)
					pids.add(pid);
			return pids;
		}

		public void parse(int programNumber, ProgramMapTableDecoder pmt) {
			// Blanking first means PIDs dropped from a newer PMT version also leave allPids.
			blankProgram(programNumber);
			
			List<Object> pids = pmt.getPidInfo();
			for (Object x : pids)
				if (x instanceof ProgramMapTableDecoder.ProgramElementDescriptor) {
					ProgramMapTableDecoder.ProgramElementDescriptor elt
							= (ProgramMapTableDecoder.ProgramElementDescriptor) x;
					// Only elements the decoder marks as PES are tracked; other elements are
					// skipped.
					if (elt.isPES())
						setPID(programNumber, elt.getElementaryPID());
				}
		}
	}
}
