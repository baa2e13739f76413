/*
 * Wraps one UDP datagram: the constructor decodes the buffer with UDPPacketDecoder and adds the
 * payload as the node's one hex-dump child, and the readout lists the four header fields beside a
 * hex view of the decoder's buffer.
 */
package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.pcap.UDPPacketDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

/** a UDP packet
 */
public class UDPPacket
    extends ParentPacketInterpreter
    implements PacketInterpreter.Numbered
{
    /** this class's human-readable name */
    public static final String DESCRIPTION = "UDP packet";

    /** distinguish two packets from the same stream
     */
    public final long index;
    /** decoder helper
     */
    public final UDPPacketDecoder dec;
    public UDPPacket(TreeNode parent,
		     ByteSequence buffer,
		     long index)
    {
	super(parent);
	this.index = index;
	dec = new UDPPacketDecoder(buffer);
	// Unlike the TCP node, this child is created whatever getPayload returns.
	children = Arrays.asList(new HexDump[] { new HexDump("UDP payload",
							     this,
							     dec.getPayload()
							     ) });
    }

    public long getLength()
    {
	return dec.getLength();
    }

    public long getIndex()  { return index; }

    /**
     * The readout is rebuilt on every call, since nothing is cached here.
     */
    public Component getReadout()
    {
	StringBuffer msg = new StringBuffer();
	msg.append("UDP packet\n===\n");
	msg.append(report(dec, "source port")
		   + report(dec, "destination port")
		   + report(dec, "packet length")
		   + report(dec, "checksum")
		   );
	return scrolledTextWithHex(msg, dec.buffer);
    }

    public String treeLabel() { return "UDP packet"; }
}
