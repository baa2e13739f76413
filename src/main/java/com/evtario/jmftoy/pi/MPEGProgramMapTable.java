/*
 * Decodes a program map table section into a tree node whose children are the program-level
 * descriptors followed by one node per elementary stream entry. Its readout lists the header
 * fields, the CRC, and each elementary PID with its stream type. The static getFirstPMT methods
 * search a packet sequence for the first PMT, either on a given PID or on the first PMT PID named
 * by the first PAT.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.decoders.PATCommonDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

@SuppressWarnings("serial")
public class MPEGProgramMapTable extends ParentPacketInterpreter {

	public ProgramMapTableDecoder decoder;
	/**
	 * Kept separately from streamInfo so each group can be read on its own after both are merged
	 * into the children.
	 */
	List<PacketInterpreter> programInfo;
	public List<PacketInterpreter> streamInfo;
	
	public static final String DESCRIPTION = Messages.getString("MPEGProgramMapTable.0"); //$NON-NLS-1$


	public MPEGProgramMapTable(TreeNode parent, ByteSequence buffer) throws DecodeException, IOException {
		super(parent);
		this.decoder = new ProgramMapTableDecoder(buffer);
		ByteSequence pib = decoder.getDescriptorsBuffer();
		programInfo = ProgramDescriptor.scanDescriptors(this, pib);
		streamInfo = scanPIDDescriptors(this, decoder.getPIDInfoBuffer());
		// Program descriptors go first, then stream entries; this order is the order of the tree
		// children.
		ArrayList cat = new ArrayList();
		cat.addAll(programInfo);
		cat.addAll(streamInfo);

		setChildren(cat);
	}

	/**
	 * Walks the stream-info loop by decoding a ProgramElement at the current offset and moving
	 * past it by that element's length. If decoding fails, everything from the failing offset to
	 * the end becomes one HexDump carrying the error text, so the bytes are still shown and the
	 * list ends there.
	 */
	static public List<PacketInterpreter> scanPIDDescriptors(TreeNode parent,
			ByteSequence tgt) {

		List<PacketInterpreter> rval = new ArrayList<PacketInterpreter>();
		int scan = 0;
		try {
			while (scan < tgt.getLength()) {
				ProgramElement sd = new ProgramElement(parent, new ShiftedSequence(tgt, scan));
				rval.add(sd);
				scan += sd.getLength();
			}
		}
		catch (DecodeException e) {
			rval.add(new HexDump(e.getLocalizedMessage(),
					parent, new ShiftedSequence(tgt, scan)));
		}
		return rval;
	}

	public Component getReadout() {
		
		return scrolledTextWithHex(report(decoder).toString(), decoder.buffer);
	}

	static public StringBuffer report(ProgramMapTableDecoder decoder) {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n" //$NON-NLS-1$
			+ "==" + "\n" + UnknownPSI.part1(decoder) + report(decoder, "Program number") + UnknownPSI.part2(decoder) + report(decoder, "PCR PID") + report(decoder, "Program info length")); //$NON-NLS-1$ //$NON-NLS-2$
		// The CRC line comes before the stream list and after the program info length.
		UnknownPSI.reportCRC(msg, decoder);
		msg.append("\n"); //$NON-NLS-1$
		// Entries that are not ProgramElementDescriptor objects are skipped, so they add no line.
		for (Object o: decoder.getPidInfo()) {
			if (o instanceof ProgramMapTableDecoder.ProgramElementDescriptor) {
				ProgramMapTableDecoder.ProgramElementDescriptor ped
					= (ProgramMapTableDecoder.ProgramElementDescriptor) o;
				// Each line reads as elementary PID, then stream type number, then its text
				// meaning, e.g. "256 : 2 (...)".
				msg.append(ped.getElementaryPID()+" : "+ped.getStreamType()); //$NON-NLS-1$
				msg.append(" ("+ProgramElement.interpretStreamType(ped.getStreamType())+")\n"); //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		return msg;
	}

	/**
	 * Yields just the common header report shared by PSI tables, with no PMT-specific fields
	 * between the two parts.
	 */
	public static String thingus(PATCommonDecoder decoder) {
		return UnknownPSI.part1(decoder) + UnknownPSI.part2(decoder);
	}
	
	public String treeLabel() {
		return "Program Map Table"; //$NON-NLS-1$
	}

	public long getLength() {
		return getBuffer().getLength();
	}

	protected ByteSequence getBuffer() {
		return decoder.buffer;
	}

	/**
	 * Patience works as in getFirstPat: a positive value caps the packets examined, and zero or
	 * less scans the whole sequence.
	 */
	public static ProgramMapTableDecoder getFirstPMT(
			Iterable<? extends PacketInterpreter> packets,
			int PMTpid, int patience)
			throws EOFException {
		for (PacketInterpreter pi : packets) {
			if (pi instanceof MPEGTransportPacket) {
				MPEGTransportPacket pkt = (MPEGTransportPacket) pi;
				int pid = pkt.decoder.getPID();
				
				if (pid == PMTpid  &&  pkt.decoder.getPayloadUnitStartIndicator()) {
					try {
					return new ProgramMapTableDecoder(
							PATCommonDecoder.skipOffset(pkt.decoder.getPayloadBuffer()));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (patience > 1) patience--;
			else if (patience == 1) break;
		}
		throw new EOFException("patience exhausted while searching for PMT in PID "+PMTpid); //$NON-NLS-1$
	}
	

	/**
	 * Two passes over packets, each with its own full patience: first the PAT, then the PMT on the
	 * PID that the PAT gives first. Packets is iterated again from its start, so it must be
	 * traversable more than once, and only the first program of the PAT is followed.
	 */
	public static ProgramMapTableDecoder getFirstPMT(
			Iterable<? extends PacketInterpreter> packets, int patience)
			throws EOFException {
		PASectionDecoder firstPat = MPEGPASection.getFirstPat(packets, patience);
		int pmtpid = firstPat.firstPMTPID();
		return getFirstPMT(packets, pmtpid, patience);
	}
	

}
