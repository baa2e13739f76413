package com.evtario.jmftoy.pi.ac3;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ac3.BSIDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.tree.TreeNode;

/**
 * Leaf (but a differently shaped leaf) decoder that decodes tidbits out of the 
 * 		bit stream information chunk
 */
public class BitStreamInformation extends LeafPacketInterpreter {
	
	/** 
	 * reference to object that really understands the stuff
	 */
	public BSIDecoder decoder;

	/**
	 * Make a thingy that decodes a bit stream information section of an AC-3 
	 * 		sync frame.
	 */
	public BitStreamInformation(TreeNode parent, ByteSequence buffer) throws DecodeException {
		super(parent);
		// Decoding happens here, so a DecodeException propagates up to AC3SyncFrame; interpretAC3
		// then turns it into a bogus packet.
		decoder = new BSIDecoder(buffer);
	}


	

	/**
	 * Describe the channel layout for an acmod value
	 */
	public static String getACModDescription(int acmod) {
		// acmod values 0..7 have layouts; any other value reads "unknown" rather than throwing.
		switch (acmod) {
		case 0: return "ch1, ch2"; //$NON-NLS-1$
		case 1: return "C"; //$NON-NLS-1$
		case 2: return "L,R"; //$NON-NLS-1$
		case 3: return "L,C,R"; //$NON-NLS-1$
		case 4: return "L,R,S"; //$NON-NLS-1$
		case 5: return "L,C,R,S"; //$NON-NLS-1$
		case 6: return "L,R,SL,SR"; //$NON-NLS-1$
		case 7: return "L,C,R,SL,SR"; //$NON-NLS-1$
		default: return "unknown"; //$NON-NLS-1$
		}
	}
	

	/**
	 * Return a big-screen multi-line report on my sins later
	 */
	public static final String DESCRIPTION = Messages.getString("BitStreamInformation.9"); //$NON-NLS-1$
	public Component getReadout() {
		StringBuffer msg = new StringBuffer(DESCRIPTION + "\n==\n"); //$NON-NLS-1$

		shortReport(msg);

		return scrolledTextWithHex(msg, getBuffer());
	}


	/**
	 * Return a short report (as a buffer!) on my sins, credit for the first 
	 * big chunk -- it's the stuff of highest interest to the end user
	 */
	private void shortReport(StringBuffer msg) {
		// acmod goes through a message template carrying both its number and the layout from
		// getACModDescription; the other fields use one report line each.
		msg.append(
				report(decoder, "bsid") + //$NON-NLS-1$
				report(decoder, "bsmod") + //$NON-NLS-1$
				
				MessageFormat.format(
						Messages.getString("BitStreamInformation.13"),  //$NON-NLS-1$
						decoder.getAcmod(),
						getACModDescription(decoder.getAcmod())) + "\n" + //$NON-NLS-1$
				
				report(decoder, "cmixlev") + //$NON-NLS-1$
				report(decoder, "surmixlev") + //$NON-NLS-1$
				report(decoder, "dsurmod") + //$NON-NLS-1$
				
				report(decoder, "lfeon") + //$NON-NLS-1$
				report(decoder, "dialnorm"));  //$NON-NLS-1$
	}
	
	/**
	 * Each call builds a fresh buffer. AC3SyncFrame wraps this text in braces for both its readout
	 * and the catalog summary.
	 */
	public CharSequence shortReport() {
		StringBuffer rval = new StringBuffer();
		shortReport(rval);
		return rval;
	}

	public String treeLabel() {
		return "bsi"; //$NON-NLS-1$
	}

	public long getLength() {
		// AC3SyncFrame adds this length to its scan offset to place the trailing hex dump.
		return getBuffer().getLength();
	}
	
	protected ByteSequence getBuffer() {
		return decoder.buffer;
	}

}
