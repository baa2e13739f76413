/*
 * Decodes one TCP segment into a tree node: the constructor hands the bytes to a TCPPacketDecoder
 * and exposes any payload as a hex-dump child, and the readout lists the decoded header fields
 * beside a hex view of the decoder's buffer.
 */
package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.pcap.TCPPacketDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

/** a TCP packet
 */
public class TCPPacket
    extends ParentPacketInterpreter
    implements PacketInterpreter.Numbered
{
    /** this class's human-readable name */
    public static final String DESCRIPTION = "TCP packet";

    public TCPPacket(TreeNode parent, ByteSequence buffer, long index)
	throws DecodeException
    {
	super(parent);
	dec = new TCPPacketDecoder(buffer);
	this.index = index;
	// A segment with a null payload, which valid packets sometimes have, gets no hex-dump child
	// from this constructor.
	ByteSequence payload = dec.getPayload();
	if (null != payload) {
	    children = Arrays.asList(new HexDump[] { new HexDump("TCP payload",
								 this,
								 payload) });
	}
    }

    public long getLength() { return dec.getLength(); }

    /**
     * TCPConversationStream reads dec.getPayload() from this decoder to feed each side of a
     * conversation.
     */
    public final TCPPacketDecoder dec;

    public Component getReadout()
    {
	StringBuffer msg = new StringBuffer();
	msg.append("TCP packet\n===\n");
	msg.append(report(dec, "source port")
		   + report(dec, "destination port")
		   + report(dec, "sequence number")
		   + report(dec, "acknowledgement number")
		   + report(dec, "data offset")
		   + report(dec, "URG")
		   + report(dec, "ACK")
		   + report(dec, "PSH")
		   + report(dec, "RST")
		   + report(dec, "SYN")
		   + report(dec, "FIN")
		   + report(dec, "window")
		   + report(dec, "checksum")
		   + report(dec, "urgent pointer")
		   );
	// Options and padding are reported only when the decoder says options are present.
	if (dec.hasOptions()) {
	    msg.append(report(dec, "options")
		       + report(dec, "padding")
		       );
	}
	return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel() { return "TCP packet"; }

    /**
     * The sequence number supplied by the creator, returned through getIndex for the Numbered
     * interface.
     */
    public final long index;

    public long getIndex() { return index; }
}
