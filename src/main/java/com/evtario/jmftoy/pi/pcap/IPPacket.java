/*
 * Decodes an IPv4 header and makes the payload its single child, chosen by protocol number in
 * parseIPPayload: 17 becomes UDPPacket, 6 becomes TCPPacket, and anything else becomes a HexDump.
 * A DecodeException from the UDP or TCP parser becomes an ExceptionNode, so the constructor itself
 * declares no DecodeException. adoptedClone rebuilds the packet under a new parent, which
 * AbstractTCPConversationPane uses when it collects a conversation. The readout lists the header
 * fields above a hex view.
 */
package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.pcap.IPPacketDecoder;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

public class IPPacket extends ParentPacketInterpreter implements PacketInterpreter.Numbered,PacketInterpreter.PacketCloneable<IPPacket> {
	public static final String DESCRIPTION = "Internet protocol";

	IPPacketDecoder dec;
	public final long index;
	/**
	 * AbstractTCPConversationPane checks this field for a TCPPacket to decide whether the packet
	 * belongs in a conversation.
	 */
	public final PacketInterpreter.Numbered payloadPacket;

	public IPPacket(TreeNode parent, ByteSequence buffer, long index) {
		super(parent);
		this.index=index;

		dec=new IPPacketDecoder(buffer);
		payloadPacket = parseIPPayload(dec.getProtocol(), this, dec.getPayloadBuffer(), index);
		children = Arrays.asList(new PacketInterpreter.Numbered[] { payloadPacket });
	}

	/**
	 * Any other protocol number is kept as raw bytes, so protocol 1 becomes a HexDump labelled
	 * "unparsed protocol 1".
	 */
	public static PacketInterpreter.Numbered parseIPPayload(int protocol, TreeNode parent, ByteSequence buffer, long index) {
		try {
			switch (protocol) {
			case 17: // UDP
				return new UDPPacket(parent, buffer, index);
			case 6: // TCP
				return new TCPPacket(parent, buffer, index);
			default:
				return new HexDump("unparsed protocol " + protocol, parent, buffer, index);
			}
		} catch (DecodeException e) {
			return new ExceptionNode(parent, index, e, buffer);
		}
	}

	@Override
	public IPPacket adoptedClone(TreeNode parent) {
		// Decodes the same buffer again rather than sharing this node, so the clone's payload
		// child is also rebuilt with the clone as its parent, and the original index is kept.
		return new IPPacket(parent, dec.buffer, index);
	}

	public long getLength() {
		return dec.getLength();
	}

	public long getIndex() {
		return index;
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n");
		msg.append(
				   report(dec, "version")
				   +report(dec, "IHL")
				   +report(dec, "type of service")
				   +report(dec, "total length")
				   +report(dec, "identification")
				   +report(dec, "do not fragment")
				   +report(dec, "more fragments")
				   +report(dec, "fragment offset")
				   +report(dec, "time to live")
				   +report(dec, "protocol")
				   +report(dec, "header checksum")
				   +report(dec, "source")
				   +report(dec, "destination")
				   );
		return scrolledTextWithHex(msg, dec.buffer);
	}

	public String treeLabel() {
		return DESCRIPTION;
	}
}
