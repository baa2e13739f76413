/*
 * Wraps one record of a version-2 pcap capture. The decoder reads the record header fields, and
 * the record's packet data goes to parsePcapPayload, which picks a decoder by datalink type. The
 * result is the record's only child and is the packet that Pcap2PacketStream unwraps when
 * classifying.
 */
package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.pcap.Pcap2PacketWrapperDecoder;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

public class Pcap2PacketWrapper extends ParentPacketInterpreter<PacketInterpreter>
	implements PacketInterpreter.Numbered {
	public static final String DESCRIPTION = "pcap v2";

	protected Pcap2PacketWrapperDecoder dec;
	
	protected long index;
	public Numbered payloadPacket;

	public Pcap2PacketWrapper(TreeNode parent, ByteSequence buffer, long packetNumber, int encapsulationType) throws DecodeException {
		super(parent);
		index = packetNumber;
		
		dec = new Pcap2PacketWrapperDecoder(buffer);
		
        // Only a failure in decoding the record header makes this constructor throw.
        // parsePcapPayload turns payload failures into a child node.
        payloadPacket = parsePcapPayload(this, dec.getPacketData(), index, encapsulationType);
        children = Arrays.asList(new PacketInterpreter[] { payloadPacket });
	}

	/**
	 * Datalink type 4 yields an EthernetPacket, and any other type yields a hex dump labelled with
	 * that type. A DecodeException becomes an ExceptionNode for the same index, and other
	 * exception types are not caught here.
	 */
	public static Numbered parsePcapPayload(TreeNode parent, ByteSequence buffer,
        long index, int encapsulationType) {
        try {
            switch (encapsulationType) {
            	// datalink type 4 carries Ethernet frames
            	case 4:
            		return new EthernetPacket(parent, buffer, index);
            	default:
            		return
                		new HexDump(
							"unknown encapsulation type " + encapsulationType,
							parent, buffer, index
                		);
            }
        } catch (DecodeException e) {
            return new ExceptionNode(parent, index, e, buffer);
        }
	}

	public long getLength() {
		return dec.getLength();
	}

   	public Component getReadout() {
        	// Field names are passed to report as strings, so each must match a name the decoder
        	// knows.
        	StringBuffer msg = new StringBuffer();

        	msg.append("pcap v2\n===\n");
        	msg.append(
                report(dec, "original length") +
                report(dec, "included length") +
                report(dec, "packet record length") +
                report(dec, "cumulative drops") +
                report(dec, "timestamp seconds") +
                report(dec, "timestamp microseconds")
            );

        	return scrolledTextWithHex(msg, dec.buffer);
   	}

    public String treeLabel() {
        return "pcap v2 #" + index;
    }
   	
    public long getIndex() {
        return index;
    }
}
