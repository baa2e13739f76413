package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.MPEGCRC;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.PATCommonDecoder;

import java.awt.Component;
import java.io.IOException;

import javax.swing.tree.TreeNode;

/**
 * Shim for undecodable PSI tables. Also, superclass to things that do partly 
 *		decode PSI tables.
 * If a PSI packet has been decoded here, a problem has occurred. Superclass
 *		implementations are annoyed and chagrined if the packet fails to decode 
 *		down there.
 */
public class UnknownPSI extends LeafPacketInterpreter {
	PATCommonDecoder dec;


	// ---- decode ------------------------------------------------------------

	public UnknownPSI(TreeNode parent, ByteSequence buffer) throws DecodeException {
		super(parent);
		// The decoder is built in the constructor, so a buffer it rejects throws DecodeException
		// and no node comes into being.
		dec = new PATCommonDecoder(buffer);
	}
	/**
	 * The length is the decoder's framed section length, not the buffer length. It is the same
	 * count reportCRC uses to cut the buffer before checking.
	 */
	public long getLength() {return dec.getProperLength();}

	private ByteSequence getBuffer() {return dec.buffer;}


	// ---- report ------------------------------------------------------------

	public Component getReadout() {
		StringBuffer msg = new StringBuffer();

		msg.append(interpretTableID(dec.getTableID()) + "\n==\n");
		msg.append(part1(dec) + part2(dec));
		reportCRC(msg, dec);

		return scrolledTextWithHex(msg, getBuffer());
	}

	/**
	 * Maps a table_id to a label. Values with no case fall through to "unknown table N", so this
	 * never returns null.
	 */
	static public String interpretTableID(int tableID) {
				switch(tableID) {
						case 0:
								return MPEGPASection.DESCRIPTION;
						case 1:
								return ConditionalAccessTable.DESCRIPTION;
						case 2:
								return MPEGProgramMapTable.DESCRIPTION;
						case 64:
								return "network information table (DVB)";
						case 66:
								return "service description table";
						case 78:
								return "event information table";
						case 112:
								return "time date table";
						case 136: // 0x88
							return "DCII private stream";
						case 224:
								return "eiss_section";
						case 252: // 0xfc
							return "splice info section";
						// 227 and 228 deliberately fall through to one shared label.
						case 227: // 0xe3
						case 228:
								return "dc2_data_carousel_section";
						case 198: // 0xc6
							return "SCTE 27 subtitle message";
				}
				return "unknown table " + tableID;
		}

	public String treeLabel() {
		return interpretTableID(dec.getTableID());
	}

	/**
	 * Get lines of report common thru field section_length
	 */
	static public String part1(CommonDecoder dec) {
		return report(dec, "table id") +
				report(dec, "section syntax indicator") +
				report(dec, "section length");
	}

	/**
	 * Get lines of report common after section_length, thru field
	 * last_section_number
	 */
	static public String part2(PATCommonDecoder dec) {
		return report(dec, "version number") +
				report(dec, "current next indicator") +
				report(dec, "section number") +
				report(dec, "last section number");
	}

	/**
	 * Report on alleged CRC from section finale versus the properly-framed
	 * version.
	 */
	static public void reportCRC(StringBuffer msg, PATCommonDecoder decoder) {
		// The CRC check covers only the first getProperLength bytes, so bytes past the framed
		// section cannot affect the result.
		reportCRC(msg, decoder.getCRC(), new Subsequence(decoder.buffer, 
				0, decoder.getProperLength()));
	}

	static public void reportCRC(StringBuffer msg, long crc, ByteSequence buf) {
		msg.append("CRC = 0x" + Util.hex(crc, 8));
		try {
			if (MPEGCRC.check(buf))
				msg.append(Messages.getString("MPEGPASection.1"));
			else
				msg.append(Messages.getString("MPEGPASection.2"));
		} catch (IOException e) {
			// A read failure does not abort the report: a failure note is appended, and the line
			// still ends with the newline below.
			e.printStackTrace();
			msg.append(Messages.getString("MPEGPASection.3"));
		}
		msg.append("\n");
	}
}
