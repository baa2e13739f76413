/*
 * Wraps one libpcap record. The record bytes are wrapped in PcapPropertyWrapper, so readers of
 * those bytes can ask for KEY_TIME and receive this record's formatted timestamp. The header is
 * decoded in the file's byte order, and the payload is decoded by link type into the only child.
 * treeLabel marks records captured shorter than their original length.
 */
package com.evtario.jmftoy.pi.pcap;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.EndianDecoder;
import com.evtario.jmftoy.decoders.pcap.PcapPacketWrapperDecoder;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.tree.TreeNode;

public class PcapPacketWrapper extends ParentPacketInterpreter<PacketInterpreter.Numbered>
	implements PacketInterpreter.Numbered {
	public static final String DESCRIPTION = "pcap packet";

	public final PcapPacketWrapperDecoder dec;
	public final int encapsulationType;
	
	public final long index;
	public Numbered payloadPacket;

	public PcapPacketWrapper(TreeNode parent, ByteSequence buffer, EndianDecoder endian, int encapsulationType, long index) throws DecodeException {
        super(parent);
        // The wrap comes before the decoder is created, so the decoder reads the property-bearing
        // sequence rather than the raw one.
        buffer = new PcapPropertyWrapper(buffer);

		dec = new PcapPacketWrapperDecoder(buffer, endian);

		this.encapsulationType = encapsulationType;
		this.index = index;
		
        payloadPacket = parsePcapPayload(
            this, dec.getPayloadBuffer(), index, encapsulationType
        );
        children = Arrays.asList(new Numbered[] { payloadPacket });
	}

	/**
	 * Link type 1 yields an EthernetPacket, and other types yield a labelled hex dump. Unlike the
	 * version-2 wrapper, any Exception, not only DecodeException, becomes an ExceptionNode, so
	 * this method never throws a checked exception.
	 */
	public static Numbered parsePcapPayload(TreeNode parent, ByteSequence buffer,
        long index, int encapsulationType) {
		try {
            switch (encapsulationType) {
            	// link type 1 carries Ethernet frames
            	case 1:
            		return new EthernetPacket(parent, buffer, index);
            	default:
            		return new HexDump(
						"unrecognized encapsulation type " + encapsulationType,
						parent, buffer, index
					);
            }
        } catch (Exception e) {
            return new ExceptionNode(parent, index, e, buffer);
        }		
	}

	/**
	 * PcapPacketIterator advances its cursor by this value to find the next record.
	 */
	public long getLength() {
		return getBuffer().getLength();
	}

	protected ByteSequence getBuffer() {
		return dec.dec.getBuffer();
	}
	
   	public Component getReadout() {
            StringBuffer msg = new StringBuffer();

            msg.append("pcap packet\n===\n");
            msg.append(
            	report(dec, "ts sec") +
                report(dec, "ts usec") +
                report(dec, "incl len") +
                report(dec, "orig len")
            );
        
        return scrolledTextWithHex(msg, getBuffer());
    }

    public long getIndex() {
        return index;
    }
    
   	public String treeLabel() {
        String rval = "pcap packet #" + index;
        // For example, 60 included bytes of a 1514-byte original gives "pcap packet #n
        // (truncated)".
        if (dec.getInclLen() < dec.getOrigLen()) {
            rval += " (truncated)";
        }
        return rval;
    }
    
    public String getTimeString() {
        DateFormat df = DateFormat.getDateTimeInstance();
        // Converts to milliseconds: for example, 1 second and 500000 microseconds give 1500 ms.
        // Sub-millisecond precision is dropped, and the text uses the default locale's date-time
        // format.
        return df.format(new Date(dec.getTsSec()*1000L+dec.getTsUsec()/1000L));
    }
    
	/**
	 * Property key under which PcapPropertyWrapper returns getTimeString.
	 */
	public static final Object KEY_TIME = "PCAP_TIME_STRING";
	
	// Adds the packet timestamp as a property of the wrapped bytes.
	public class PcapPropertyWrapper extends PropertyWrapperSequence {
		public PcapPropertyWrapper(ByteSequence buffer) {
			super(buffer);
		}

		/**
		 * Only KEY_TIME is answered here. Returning null for other keys lets
		 * PropertyWrapperSequence fall through to the wrapped sequence.
		 */
		@Override
		public Object getLocalProperty(long offset, Object key) {
			if (KEY_TIME.equals(key)) {
				return getTimeString();
			} else {
				return null;
			}
		}
		
		/**
		 * As an inner class, the new wrapper stays bound to the same enclosing packet, so a
		 * shortened view still reports that packet's time.
		 */
		public ByteSequence shrunk(long newLength) throws DecodeException {
			return new PcapPropertyWrapper(
				new Subsequence(under, 0, newLength)
			);
		}

		/**
		 * The hardened slice starts at pos within the underlying bytes and keeps the time property
		 * in the same way.
		 */
		public ByteSequence harden(long pos, long length) throws IOException {
			return new PcapPropertyWrapper(
				new Subsequence(under, pos, length)
			);
		}

	}
}
