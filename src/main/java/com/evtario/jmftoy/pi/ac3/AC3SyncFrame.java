package com.evtario.jmftoy.pi.ac3;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

/**
 * A chunk of AC-3 sync frame, or an exception/bogus packet if it doesn't work 
 * 		out quite right.
 */
public class AC3SyncFrame extends ParentPacketInterpreter  implements PacketInterpreter.Numbered {

	public final SyncInfo syncinfo;
	public final BitStreamInformation bsi;
	private HexDump lint;
	ByteSequence buffer;
	public final long packetNumber;



	/**
	 * Make an ac3 sync frame
	 */
	public AC3SyncFrame(TreeNode parent, ByteSequence buffer, long packetNumber) throws DecodeException {
		super(parent);
		
		this.packetNumber = packetNumber;

		// Sync info is decoded first because the frame length and the bsi offset both come from
		// it.
		syncinfo = new SyncInfo(this, buffer);
		
		long scan = syncinfo.getLength();

		// The frame buffer is trimmed to the frame length, but bsi below reads the untrimmed
		// buffer shifted past the sync info.
		this.buffer = new Subsequence(buffer, 0, syncinfo.getFrameLength());
		bsi = new BitStreamInformation(this, new ShiftedSequence(buffer, scan));
		scan += bsi.getLength();
		
		// The hex dump covers whatever remains of the trimmed frame after sync info and bsi.
		lint = new HexDump(this, new ShiftedSequence(this.buffer, scan));
		
		children = Arrays.asList(new PacketInterpreter[]{syncinfo, bsi, lint});
	}

	static public final String DESCRIPTION = Messages.getString("AC3SyncFrame.0"); //$NON-NLS-1$

	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		
		msg.append(DESCRIPTION + packetNumber + "\n===\n"); //$NON-NLS-1$
		
		msg.append("{\n" + Util.indent("  ", syncinfo.shortReport())+ "}\n"); //$NON-NLS-1$ //$NON-NLS-2$
		msg.append("{\n" + Util.indent("  ", bsi.shortReport())+ "}\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		try {
			// A null result means no transport packet index is known. An IOException goes into the
			// report text instead of failing the readout.
			Long x = MPEGTransportPacket.lookupPacketNumber(buffer);
			if (null != x) 
				msg.append("transport packet index: " + x + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			msg.append(ExceptionPanel.stringStackTrace(e));
		}

		return scrolledTextWithHex(msg, buffer);
	}

	
	/**
	 * Return a smallish text report briefing on the recently encountered 
	 * parameters of the ac3 stream. This will be printed in tabular form, so 
	 * may need some reformatting downstream
	 * (for example, frmsizecod yields two results)
	 * 
	 * @return short report on sync frame, with lots of newlines.
	 */
	public String parametersSummary() {
		return 
			"{\n" + Util.indent("  ", syncinfo.shortReport())+ "}\n" + //$NON-NLS-1$ //$NON-NLS-2$
			"{\n" + Util.indent("  ", bsi.shortReport())+ "}\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}


	public String treeLabel() {
		return DESCRIPTION + packetNumber +  " [" + getLength() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public ByteSequence getBuffer() {return buffer;}
	public long getLength() {
		try {
			return syncinfo.getFrameLength();
		} catch (DecodeException e) {
			// An undecodable frame length is reported as 0 rather than thrown.
			return 0;
		}
	}

	public long getIndex() {return packetNumber;}


	/**
	 * Produce an ac3 sync frame, or at least something claiming to be
	 */
	public static PacketInterpreter.Numbered interpretAC3(
			PacketInterpreter parent, ByteSequence buffer, long packetNumber)
	{
		// Any exception, not just DecodeException, becomes a bogus packet, so the iterator always
		// gets something back.
		try {
			return new AC3SyncFrame(parent, buffer, packetNumber);
		} catch (Exception e) {
			long twoOrLess;
			// The bogus packet spans at most 2 bytes, so the scan steps just past this sync word
			// and searches again. With only 1 byte left it spans that 1 byte.
			if (buffer.hasByteAt(2))
				twoOrLess = 2;
			else
				twoOrLess = buffer.getLength();
			return new BogusPacket(
					e.getMessage(), parent, 
					new Subsequence(buffer, 0, twoOrLess),
					packetNumber);
		}
	}


	/**
	 * Try to find an alleged 0x0b77 header.
	 * @return number of bytes to first sync word, or the offset where the 
	 *				scan ran out of buffer if none
	 */
	public static long find0xb77(ByteSequence buffer) {
		long j = 0;
		// The loop needs byte j+4 to exist. For a 10-byte buffer with no sync word it tests j =
		// 0..5 and returns 6, leaving the last 4 bytes for the next call.
		while (buffer.hasByteAt(j + 4)) {
			CommonDecoder cd = new CommonDecoder(new ShiftedSequence(buffer, j));
			// The first 16 bits are compared against the sync word 0x0b77.
			if (cd.integer(0, 16) == 0xb77)
				break;
			++j;
		}
		
		return j;
	}

}
