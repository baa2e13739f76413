package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.SCTE20Decoder;

import java.awt.Component;

import javax.swing.tree.TreeNode;

/**
 * This is a leaf Node that displays the contents of an SCTE 20 CC data
 * structure.
 * 
 * This uses a SCTE20Decoder to do the decoding.
 */

public class SCTE20 extends LeafPacketInterpreter {

	/**
	 * Decoding runs here; a DecodeException propagates, so no node exists for a buffer that fails
	 * to decode.
	 */
	public SCTE20(TreeNode parent, ByteSequence buffer) throws DecodeException {
		super(parent);
		dec = new SCTE20Decoder(buffer);
	}
	/**
	 * @return The same as the length of its buffer.
	 */
	public long getLength() { return getBuffer().getLength(); }

	private ByteSequence getBuffer()
	{
		return dec.buffer;
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append("SCTE20\n");
		msg.append("CC data\n");
		msg.append("==\n");
		msg.append(shortReport());
		// The hex view is split using the decoder's partitions of the same buffer.
		return scrolledTextWithHex(msg, getBuffer(), dec.partitions);
	}

	public String shortReport() {
		StringBuffer msg = new StringBuffer();
		msg.append(report(dec, "vbi data flag"));
		// The cc count and per-entry fields are reported only when the vbi data flag is set;
		// otherwise just the flag and the non real time video count appear.
		if (dec.getVbiDataFlag()) {
			msg.append(report(dec, "cc count"));
			for(int i = 0; i < dec.getCCCount(); i++) {
				msg.append("{[" + i + "]\n");
				msg.append("  cc priority : " + dec.getCCPriority(i) + "\n");
				msg.append("  field number : " + dec.getFieldNumber(i) + "\n");
				msg.append("  line offset : " + dec.getLineOffset(i) + "\n");
				msg.append("  cc data 1 : " + dec.getCCData1(i) + "\n");
				msg.append("  cc data 2 : " + dec.getCCData2(i) + "\n");
				Object ccObj = dec.getDataString(i);
				String rep;
				// Only String results are quoted; any other result is shown through its
				// toString().
				if (ccObj instanceof String)
					rep = "\"" + ccObj + "\"";
				else
					rep = ccObj.toString();
				msg.append("  " + rep + "\n");
				msg.append("} ");
			}
			msg.append("\n");
		}
		msg.append(report(dec, "non real time video count"));
		return msg.toString();
	}

	/**
	 * The name that shows up in the Packet Browser tree.
	 */
	public String treeLabel() { return "SCTE 20 CC data"; }
	
	public SCTE20Decoder dec;

}
