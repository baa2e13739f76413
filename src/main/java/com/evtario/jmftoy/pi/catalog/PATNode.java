package com.evtario.jmftoy.pi.catalog;

import com.evtario.jmftoy.analysis.TransportStreamScanner;
import com.evtario.jmftoy.decoders.PASectionDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.MPEGPASection;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** One version of the Program Association Table, with a catalog per program. */
public class PATNode extends ParentPacketInterpreter
implements TransportStreamScanner {
	public final int transportStreamID;
	public final int versionNumber;
	public final ProgramMapCatalog[] programs;
	public final PASectionDecoder decoder;
	
	/** children of this node are the program map catalogs */
	public PATNode(TreeNode parent,
			final PASectionDecoder decoder,
			DefaultTreeModel model) {
		super(parent);
		this.decoder = decoder;
		transportStreamID = decoder.getTransportStreamID();
		versionNumber = decoder.getVersionNumber();
		// get the catalog from the section decoder, make local list of programs
		programs = new ProgramMapCatalog[decoder.getPIDCount()];
		// Builds one child catalog per PAT entry, in decoder order, so programs[i] is also child
		// i; a PAT with no entries gives an empty array and no children.
		for ( int i = 0 ; i < programs.length ; i ++ ) {
			PASectionDecoder.PATPID patpid = decoder.getPID(i);
			programs[i] = new ProgramMapCatalog(this, 
					patpid.getProgramNumber(),patpid.getPID(),
					model);
		}
		setChildren(Arrays.asList(programs));
	}
	
	public Component getReadout() {
		String msg = MPEGPASection.DESCRIPTION + "\n==\n" +
			MPEGPASection.shortReport(decoder);
		return scrolledText(msg);
	}
	
	/** not applicable here */
	public long getLength() { throw new UnsupportedOperationException(); }
	
	/** Draw it on screen */
	public String treeLabel() { return "PAT version " + versionNumber; }
	
	/** all parts must match */
	@Override
	public boolean equals(Object obj) {
		// Arrays.equals relies on ProgramMapCatalog.equals, which compares only program number and
		// PID, so PMTs received under each catalog never affect this result.
		if (!(obj instanceof PATNode)) return false;
		final PATNode arg = (PATNode) obj;
		if ( arg.transportStreamID != transportStreamID
				|| arg.versionNumber != versionNumber )
			return false;
		// ...also the programNumber/PID mapping
		return Arrays.equals(arg.programs, this.programs);
	}

	/** pass the packet to each program catalog */
	@Override
	public void processTransportPacket(MPEGTransportPacket pkt,
			ScanTransportPackets scanner) {
		// Every program catalog receives every packet; each one discards packets whose PID is not
		// its own.
		ScanTransportPackets.chainProcessTransportPacket(pkt, scanner, programs);
	}

	@Override
	public void processGarbage(PacketInterpreter p) {
		ScanTransportPackets.chainProcessGarbage(p,programs);
	}

	@Override
	public void transportPostprocess() {
		ScanTransportPackets.chainTransportPostprocess(programs);
	}
	
	/** Ask Program Map Catalog if the passed parameter is a PID therein. */
	public boolean isPSI(int pid) {
		// Covers only the PMT PIDs listed in this PAT version; PID 0 is answered by
		// ProgramAssociationCatalog.
		for ( ProgramMapCatalog pmc : programs )
			if ( pmc.PID == pid )
				return true;
		return false;
	}
	
	public ProgramMapTableDecoder.ProgramElementDescriptor findProgramElement(int pid) {
		// The first match in PAT order wins; null when no program lists the PID.
		for ( ProgramMapCatalog pmc : programs ) {
			ProgramMapTableDecoder.ProgramElementDescriptor elt
			= pmc.findProgramElement(pid);
			if ( elt != null )
				return elt;
		}
		return null;
	}
}
