package com.evtario.jmftoy.pi.catalog;

import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.analysis.ProgramMapAnalyzer;
import com.evtario.jmftoy.analysis.TransportStreamScanner;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.MPEGProgramMapTable;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.ProgramElement;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.descriptors.ProgramDescriptor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** keeps track of a group of PMTNodes with different versions and the same PID. */
public class ProgramMapCatalog 
extends ParentPacketInterpreter<ProgramMapCatalog.PMTNode>
implements TransportStreamScanner {
	protected DefaultTreeModel model;
	
	public final int programNumber;
	public final int PID;
	
	protected Document doc;

	/** children of this node are added as PMTs arrive on the PID */
	public ProgramMapCatalog(TreeNode parent, int programNumber, int PID,
			DefaultTreeModel model) {
		super(parent);
		this.children = new ArrayList<PMTNode>();
		this.model = model;
		this.programNumber = programNumber;
		this.PID = PID;
		doc = new PlainDocument();
	}

	public Component getReadout() {
		return scrolledDocument(doc);
	}

	/** not applicable here */
	public long getLength() { throw new UnsupportedOperationException(""); }
	
	/** Set this on the diagram */
	public String treeLabel() { return "Program " + programNumber + " PID " + PID; }
	
	/** @return True iff the parts are equal */
	@Override
	public boolean equals(Object obj) {
		if ( ! (obj instanceof ProgramMapCatalog) ) return false;
		final ProgramMapCatalog arg = (ProgramMapCatalog) obj;
		// Identity is the program number and PID only; collected PMT children are ignored, which
		// keeps PAT comparison independent of PMT arrivals.
		return arg.programNumber == this.programNumber
		&& arg.PID == this.PID;
	}

	/**
	 * Add a newish PMTNode to the catalog, if it's different
	 * from the last added node.  */
	protected void maybeAddPMTNode(PMTNode node) {
		int i;
		// Size, duplicate test and add are done under one lock so i matches the appended node's
		// index. Only the latest node is compared, so A, B, A stores three nodes.
		synchronized ( children ) {
			i = this.children.size();
			if ( i != 0 )
				if (children.get(i-1).equals(node))
					return;
			children.add(node);
		}
		appendToReport(node);
		// Runs after the lock is released; the tree is told about index i only.
		SwingThread.nodesWereInserted(model, this, new int[] { i });
	}

	/** append the report of a PMT to the readout document */
	public void appendToReport(PMTNode node) {
		// add to the document
		try {
			doc.insertString(doc.getLength(),
					MPEGProgramMapTable.report(node.decoder) + "\n", null);
		} catch (BadLocationException e) { e.printStackTrace(); }
	}
	
	@Override
	public void processGarbage(PacketInterpreter p) {
		// do nothing
	}

	@Override
	public void processTransportPacket(MPEGTransportPacket pkt,
			ScanTransportPackets scanner) {
		// filter out the ones that aren't relevant
		if ( pkt.getPID() != PID )
			return;
		// this packet may contain a new PMT for this Program Map Catalog
		try {
			// A null result leaves the catalog unchanged; exceptions are printed and the packet is
			// dropped.
			MPEGProgramMapTable pmap = ProgramMapAnalyzer.getProgramMap(pkt);
			if ( pmap != null )
				maybeAddPMTNode(new PMTNode(this,pmap.decoder));
		} catch ( Exception e ) { e.printStackTrace(); }
	}

	@Override
	public void transportPostprocess() {
		// nothing to do
	}

	public ProgramMapTableDecoder.ProgramElementDescriptor findProgramElement(int pid) {
		// Nodes are searched in arrival order, so the oldest PMT that lists the PID decides the
		// result.
		for ( PMTNode node : children ) {
			ProgramMapTableDecoder.ProgramElementDescriptor elt
			= node.findElement(pid);
			if ( elt != null )
				return elt;
		}
		return null;
	}
	
	/** An embedded class to keep the nodes of this tree.
	 * This section makes no differentiation between
	 * descriptors and pids; everything is considered children. */
	public static class PMTNode extends ParentPacketInterpreter<PacketInterpreter> {
		public final int programNumber;
		public final int versionNumber;
		public final int PCRPID;
		/** child nodes */
		public final List<PacketInterpreter> descriptors, pids;
		/** Knows how to parse this */
		public final ProgramMapTableDecoder decoder;

		public PMTNode(TreeNode parent, ProgramMapTableDecoder decoder) {
			super(parent);
			this.decoder = decoder;
			programNumber = decoder.getProgramNumber();
			versionNumber = decoder.getVersionNumber();
			PCRPID = decoder.getPCRPID();
			// Descriptors and PIDs are kept as separate lists for equals; as children the
			// descriptors come first, so the first PID entry sits at child index
			// descriptors.size().
			descriptors = ProgramDescriptor.scanDescriptors(this,decoder.getDescriptorsBuffer());
			pids = MPEGProgramMapTable.scanPIDDescriptors(this,decoder.getPIDInfoBuffer());
			// put the two lists together as children
			List<PacketInterpreter> al
			= new ArrayList<PacketInterpreter>();
			al.addAll(descriptors);
			al.addAll(pids);
			setChildren(al);
		}
		
		public Component getReadout() {
			return scrolledTextWithHex(MPEGProgramMapTable.report(decoder).toString(),decoder.rawBuffer);
		}

		/** not applicable here */
		public long getLength() { throw new UnsupportedOperationException(); }

		/** all parts must match */
		@Override
		public boolean equals(Object obj) {
			if ( ! (obj instanceof PMTNode) ) return false;
			final PMTNode arg = (PMTNode) obj;
			// The list comparisons depend on each PacketInterpreter's own equals; order matters,
			// so the same entries in a different order count as a new node.
			return arg.programNumber == programNumber
			&& arg.versionNumber == versionNumber
			&& arg.PCRPID == PCRPID
			&& descriptors.equals(arg.descriptors)
			&& pids.equals(arg.pids);			
		}

		/** Set this on the diagram */
		public String treeLabel() { return "PMT " + programNumber + " v" + versionNumber; }

		/** null if not known */
		public ProgramMapTableDecoder.ProgramElementDescriptor
		findElement(int pid) {
			// Only ProgramElement entries are checked; other kinds in pids are skipped, and the
			// first matching elementary PID wins.
			for ( PacketInterpreter pi : pids )
				if ( pi instanceof ProgramElement ) {
					final ProgramElement elt = (ProgramElement) pi;
					if ( pid == elt.decoder.getElementaryPID() )
						return elt.decoder;
				}
			return null;
		}
	}
}
