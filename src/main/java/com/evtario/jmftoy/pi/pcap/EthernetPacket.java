/*
 * Decodes one Ethernet frame and makes its payload the node's only child. parseEthernetPayload
 * picks the payload type from the frame's type field: 0x0800 becomes an IPPacket, and any other
 * value becomes a HexDump of the raw payload. The readout lists destination, source and type above
 * a hex view of the frame.
 */
package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.pcap.EthernetPacketDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

public class EthernetPacket extends ParentPacketInterpreter implements PacketInterpreter.Numbered {
	public static final String DESCRIPTION = "ethernet packet";
	EthernetPacketDecoder dec;
	public final long index;
	public PacketInterpreter.Numbered payloadPacket;

	public EthernetPacket(TreeNode parent, ByteSequence buffer, long index) throws DecodeException {
		super(parent);
		this.index=index;
		dec = new EthernetPacketDecoder(buffer);
		// The decoder must run first because both the payload bytes and the type come from it; a
		// DecodeException from decoding propagates out of the constructor.
		payloadPacket = parseEthernetPayload(this, dec.getPayloadBuffer(), dec.getType(), index);
		children = Arrays.asList(new PacketInterpreter.Numbered[] { payloadPacket });
	}

	/**
	 * Unknown types keep their bytes visible, and the label shows the type in decimal, so 0x1234
	 * reads "unrecognized ethernet payload type 4660".
	 */
	public static PacketInterpreter.Numbered parseEthernetPayload(TreeNode parent, ByteSequence buffer, int type, long index) {
		switch (type) {
		case 0x0800: // IPv4
			 return new IPPacket(parent, buffer, index);
		}
		return new HexDump("unrecognized ethernet payload type " + type, parent, buffer, index);
}

	public long getLength() {
		// Length comes from the decoder rather than the raw buffer passed in.
		return dec.getLength();
	}

	public long getIndex() {
		return index;
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION+"\n===\n");
		msg.append(
				   report(dec, "destination")
				   +report(dec, "source")
				   +report(dec, "type")
				   );
		return scrolledTextWithHex(msg, dec.buffer);
	}

	public String treeLabel() {
		return DESCRIPTION;
	}
}
