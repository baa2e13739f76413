package com.evtario.jmftoy.pi.ac3;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ac3.SyncInfoDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.tree.TreeNode;

/**
 * stuff at the beginning of each sync frame required to figure frame length etc
 */
public class SyncInfo extends LeafPacketInterpreter {

	public SyncInfoDecoder decoder;

	/**
	 * Make a thingy that decodes a section of an AC-3 sync frame
	 */
	public SyncInfo(TreeNode parent, ByteSequence buffer) throws DecodeException {
		super(parent);
		// Decoding happens in the constructor, so a bad header fails here, before AC3SyncFrame
		// reads the frame length.
		decoder = new SyncInfoDecoder(buffer);
	}

	public int getFrameLength() throws DecodeException {
		// This can throw DecodeException; AC3SyncFrame.getLength maps that case to 0.
		return decoder.getFrameLength();
	}


	/**
	 * Look up a sample rate string from a fscod value
	 */
	public static String sampleRateString(int fscod) {
		// Only fscod 0..2 have their own rate message; anything else, such as 3, gets the
		// fallback.
		switch (fscod) {
		case 0:
			return Messages.getString("SyncInfo.0"); //$NON-NLS-1$
		case 1:
			return Messages.getString("SyncInfo.1"); //$NON-NLS-1$
		case 2:
			return Messages.getString("SyncInfo.2"); //$NON-NLS-1$
		default:
			return Messages.getString("SyncInfo.3"); //$NON-NLS-1$
		}
	}


	/**
	 * Return a big-screen multi-line report on my sins later
	 */
	public static final String DESCRIPTION = Messages.getString("SyncInfo.4"); //$NON-NLS-1$
	public Component getReadout() {
		StringBuffer msg = new StringBuffer();

		// The crc line appears only in this full readout. It stays out of shortReport, so the
		// per-frame CRC never enters AC3Stream's parameter catalog.
		msg.append(DESCRIPTION + "\n==\n" + report(decoder, "crc")); //$NON-NLS-1$ //$NON-NLS-2$

		shortReport(msg);

		return scrolledTextWithHex(msg.toString(), getBuffer());
	}



	/**
	 * Return a short report on my sins. The first two lines get the worst part 
	 * over with.
	 * @param msg buffer to append briefing to. Presumes the preceding line was 
	 * 		ended with a newline.
	 */
	private void shortReport(StringBuffer msg) {
		msg.append(
				MessageFormat.format(
						Messages.getString("SyncInfo.7"), decoder.getFSCod(), sampleRateString(decoder.getFSCod())) + "\n"); //$NON-NLS-1$

		msg.append(
				MessageFormat.format(
						Messages.getString("SyncInfo.10"), decoder.getBitRateKHz()) + "\n"); //$NON-NLS-1$

		// AC3Stream.kludgeFrmSizeCod later rewrites this line when it is tabulated.
		msg.append(report(decoder, "frmsizecod")); //$NON-NLS-1$
	}

	public CharSequence shortReport() {
		StringBuffer rval = new StringBuffer();
		shortReport(rval);
		return rval;
	}

	public String treeLabel() {
		return "sync info"; //$NON-NLS-1$
	}

	public long getLength() {
		// AC3SyncFrame uses this length as the offset where bsi begins.
		return getBuffer().getLength();
	}

	protected ByteSequence getBuffer() {
		return decoder.buffer;
	}

}
