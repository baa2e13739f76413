package com.evtario.jmftoy.pi.catalog;

import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.TransportStreamScanner;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.pi.MPEGPASection;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/** keeps track of a list of program association entries. */
public class ProgramAssociationCatalog 
extends ParentPacketInterpreter<PATNode>
implements TransportStreamScanner {
	/** the tree model to notify when the PAT changes */
	protected DefaultTreeModel model;
	
	public PlainDocument doc;
	
	public ProgramAssociationCatalog(TreeNode parent, DefaultTreeModel model) {
		super(parent);
		this.children = new ArrayList<PATNode>();
		this.model = model;
		doc = new PlainDocument();
	}
	
	public Component getReadout() {
		return scrolledDocument(doc);
	}
	
	/** not applicable here */
	public long getLength() { throw new UnsupportedOperationException("I don't represent a buffer"); }
	
	/** A general label for this object */
	public String treeLabel() { return "Programs"; }
	
	/**
	 * Add PAT to the catalog, but only if it's different from the last node. */
	public void maybeAddPATNode(PATNode pn, ScanTransportPackets scanner) {
		int i;
		// Size check, duplicate test and add share one lock, so i is exactly the index the new
		// node lands at. Only the last node is compared, so an older version that returns after a
		// different one is added again.
		synchronized ( children ) {
			i = children.size();
			if ( i != 0 )
				if (children.get(i-1).equals(pn))
					return;
			children.add(pn);
		}
		// The readout and tree notification run outside the lock.
		addToReadout(pn);
		// after the fact, make sure we're shown in the diagram
		SwingThread.nodesWereInserted(model, this, new int[] {i});
	}
	
	protected void addToReadout(PATNode node) {
		try {
			doc.insertString(doc.getLength(),
					MPEGPASection.shortReport(node.decoder) + "\n",
					null);
		} catch (BadLocationException e) { e.printStackTrace(); }
	}

	/** pass garbage to all Programs */
	public void processGarbage(PacketInterpreter p) {
		ScanTransportPackets.chainProcessGarbage(p, children);
	}

	@Override
	public void processTransportPacket(MPEGTransportPacket pkt,
			ScanTransportPackets scanner) {
		// this packet may contain a new PAT
		if ( pkt.getPID() == 0 ) {
			// PID 0 carries the PAT. Any failure while parsing or adding is printed and swallowed,
			// so the packet still reaches the children below, including a node added just now.
			try {
				MPEGPASection assoc = ProgramAssociationAnalyzer.grabAssociation(pkt);
				// no complete PAT in this packet
				if ( assoc == null )
					return;
				// make a PATNode so that we can react (and set up to send data)
				PATNode pn = new PATNode(this,assoc.decoder,model);
				// add to the catalog if not equal to previous
				maybeAddPATNode(pn,scanner);
			} catch ( Exception e ) { e.printStackTrace(); }
		}
		// pass the packet down to children
		ScanTransportPackets.chainProcessTransportPacket(pkt, scanner, children);
	}

	@Override
	public void transportPostprocess() {
		// tell children they must take their last pocessing steps
		ScanTransportPackets.chainTransportPostprocess(children);
	}

	public boolean isPSI(int pid) {
		// PID 0 is the PAT itself, so it counts as PSI even before any PAT has arrived.
		if ( pid == 0 ) return true;
		
		for ( PATNode pn : children )
			if ( pn.isPSI(pid) )
				return true;
		
		return false;
	}
	
	public ProgramMapTableDecoder.ProgramElementDescriptor findProgramElement(int pid) {
		// Versions are searched oldest first, so an entry from an earlier PAT wins over a later
		// one with the same PID.
		for ( PATNode pn : children ) {
			ProgramMapTableDecoder.ProgramElementDescriptor elt
			= pn.findProgramElement(pid);
			if ( null != elt )
				return elt;
		}
		return null;
	}
}
