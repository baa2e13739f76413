/*
 * A tree node with a single child: the interpretation of a buffer by one chosen
 * PacketInterpreterFactory. The constructor picks a likely factory for the whole buffer, and
 * getReadout offers a menu to change the factory plus a SpotlightPanelCore to choose a byte
 * window. Either change calls redoTreeChild, which stops the old child, builds a new one over the
 * window, replaces child 0 and tells the tree model. The window length the user last entered is
 * kept in user Preferences and read when the readout is built.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.PacketBrowser;
import com.evtario.jmftoy.SloppySubsequence;
import com.evtario.jmftoy.SwingThread;
import com.evtario.jmftoy.decoders.DecodeException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * A PacketInterpreter that allows the user to cut out a subsequence
 * of the buffer and choose the packet interpreter used on it.
 */

public class SpotlightPacketInterpreter
	extends
		ParentPacketInterpreter<PacketInterpreter>
	implements MPEGFileNode
{
	/**
	 * Standard PacketInterpreter factories used by this class.
	 */
	public final static PacketBrowser.PacketInterpreterFactory[] STANDARD_PACKET_INTERPRETERS =
	{
			new PacketBrowser.TransportPIF(), 
			new PacketBrowser.ElementaryPIF(),
			new PacketBrowser.GXFPIF(),
			new PacketBrowser.MPEG2VideoPIF(),
			new PacketBrowser.H264NALPIF(),
			new PacketBrowser.DSMCCPIF(),
			new PacketBrowser.PCAPPIF(), 
			new PacketBrowser.DVBA045PIF(),
			new PacketBrowser.ClipAVPIF(),
			new PacketBrowser.ISO14496_12(),
			new PacketBrowser.HexPIF(),
	};

	/**
	 * The full buffer; windows are cut from it each time the child is rebuilt.
	 */
	public final ByteSequence originalBuffer;

	
	
	// ------------------------------
	// INSTANCE MEMBERS
	// ------------------------------

	protected final DefaultTreeModel model;
	/**
	 * Always the same object as children.get(0) once the constructor finishes.
	 */
	protected PacketInterpreter theChild = null;
    protected PacketBrowser.PacketInterpreterFactory[] packetInterpreterFactories;
    private PacketBrowser.PacketInterpreterFactory currentPIF;
	 

	public SpotlightPacketInterpreter(ByteSequence buffer, TreeNode parent,
			DefaultTreeModel model, PacketBrowser.PacketInterpreterFactory[] packetInterpreterFactories)
	{
		super(parent);
		originalBuffer = buffer;
		this.model = model;
		this.packetInterpreterFactories = packetInterpreterFactories;

		// Guesses the factory from the buffer's contents among the given factories.
		PacketBrowser.PacketInterpreterFactory pif = PacketBrowser.findLikelyPacketInterpreter(
				this.packetInterpreterFactories, buffer);

		try {
			theChild = (PacketInterpreter) pif.make(getCurrentBuffer(), this, model);
			this.currentPIF = pif;
		} catch (DecodeException e) {
			theChild = new ExceptionNode(this, 0, e, getCurrentBuffer());
			// After a decode failure the hex factory becomes current, so a later window change
			// renders hex unless the user picks another factory.
			currentPIF = new PacketBrowser.HexPIF();
		}

		// A one-element list, so redoTreeChild can replace index 0 in place.
		children = new ArrayList<>();
		children.add(theChild);
	}

	private ByteSequence getCurrentBuffer() {
		// Returns the whole buffer, so the first child covers all of it rather than a window.
		return originalBuffer;
	}

	public long getLength() { return originalBuffer.getLength(); }

	public Component getReadout() {
		JPanel readout = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridy = 0;
		readout.add(new JLabel("interpret buffer as "), gbc);
		gbc.weightx = 1.0;
		final JComboBox pifMenu = new JComboBox(packetInterpreterFactories);
		// Selecting an item fires the listener, which rebuilds the child with that factory.
		pifMenu.setSelectedItem(currentPIF);
		pifMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setPIF((PacketBrowser.PacketInterpreterFactory) pifMenu.getSelectedItem());
			}});
		readout.add(pifMenu, gbc);

		gbc.gridy = gbc.gridy+1;
		gbc.gridwidth = 2;

		Preferences prefs = userPrefsNode();
		inspectionStart = 0;
		// Building the readout resets the window fields to start 0 and the saved length (default
		// 188*1000*1000 = 188,000,000 bytes) but does not rebuild the child; the child changes
		// only once the user enters new values.
		inspectionLength = prefs.getLong(SpotlightPanelCore.INSPECTION_COUNT_PREFS_KEY, 
				188*1000*1000);

		readout.add(new SpotlightPanelCore(originalBuffer.getLength(), inspectionStart, inspectionLength, prefs) {
			public void doMyThing(long start, long length) {
				// Pressing Enter in the panel lands here and rebuilds the child over the new
				// window.
				SpotlightPacketInterpreter.this.setInspectionWindow(start, length);;
			}
		}, gbc);

		readout.setPreferredSize(new Dimension(400, 300));
		readout.setMinimumSize(new Dimension(10, 10));
		return readout;
	}

	public String treeLabel() {
		try {
			// If labelling fails, the exception message becomes the label.
			return AbstractByteSequence.getBufferLabel(originalBuffer);
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	public void deactivate()
	{
		// Only children that are MPEGFileNode can be stopped; other kinds are left as they are.
		if (null != theChild && theChild instanceof MPEGFileNode) {
			MPEGFileNode node = (MPEGFileNode)theChild;
			node.deactivate();
		}
	}

	/// INTERNAL

	static Preferences userPrefsNode()
	{
		return Preferences.userNodeForPackage(SpotlightPacketInterpreter.class);
	}

	protected void redoTreeChild()
	{
		// Built from inspectionStart and inspectionLength, so those fields must be set before this
		// is called.
		ByteSequence subBuffer = new SloppySubsequence(originalBuffer, inspectionStart, inspectionLength);

		// Stops the old child's work before its replacement is built.
		deactivate();

		PacketInterpreter oldChild = theChild;
		try {
			theChild = (PacketInterpreter) currentPIF.make(subBuffer, this, model);
		} catch (DecodeException e) {
			// A decode failure shows as an error node over the same window, and currentPIF is
			// kept.
			theChild = new ExceptionNode(this, 0, e, subBuffer);
		}

		children.set(0, theChild);
		int[] idx = { 0 };
		// The old child is passed with the removal so that listeners can tell what left index 0,
		// and then the insertion is reported at the same index.
		SwingThread.nodesWereRemoved(model, this, idx, new Object[] { oldChild });
		SwingThread.nodesWereInserted(model, this, idx);
	}


	// --------------------------------
	// COMMANDS
	// --------------------------------

	public void setInspectionWindow(long start, long length) {
		inspectionStart = start;
		inspectionLength = length;
		redoTreeChild();
	}
	
	public void setPIF(PacketBrowser.PacketInterpreterFactory pif) {
		// Keeps the current window and reinterprets it with the new factory.
		this.currentPIF = pif;
		redoTreeChild();
	}

	// --------------------------------
	// FIELDS
	// --------------------------------

	public long inspectionStart;
	public long inspectionLength;
}
