/*
 * Interprets an ISO 11172 elementary packet through Packet11172Decoder, with one PacketPayload
 * child for its payload bytes. The readout lists the header fields, and scanForErrors checks fixed
 * bit patterns in the header, reporting each mismatch to a DiagnosticSink through
 * PESPacket.assertMarker.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.analysis.DiagnosticSink;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.Packet11172Decoder;

import java.awt.Component;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

public class Packet11172 extends ParentPacketInterpreter implements PacketInterpreter.Numbered, PacketInterpreter.SelfDiagnosing, PacketInterpreter.PacketCloneable {
	public static final String DESCRIPTION = "elementary packet";
	
	public final Packet11172Decoder dec;
	public final long index;
	
	public Packet11172(TreeNode parent, ByteSequence buffer, long packetNumber, Object magic) throws DecodeException {
		super(parent);
		this.dec = new Packet11172Decoder(buffer);
		children = Arrays.asList(new PacketPayload[] {new PacketPayload(this, dec.getPayloadBuffer())});
		index = packetNumber;
	}

	/**
	 * Used by adoptedClone: it takes an existing decoder instead of decoding the buffer again.
	 */
	protected Packet11172(TreeNode parent, Packet11172Decoder dec, long packetNumber) {
		super(parent);
		this.dec = dec;
		children = Arrays.asList(new PacketPayload[] {new PacketPayload(this, dec.getPayloadBuffer())});
		index = packetNumber;		
	}
	
	public long getLength() {
		return dec.getLength();
	}

	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append("elementary packet (ISO 11172)\n===\n"
				+report(dec,"stream id")
				+report(dec,"packet length")
				);
		if (dec.hasSTDBuffer()) {
			msg.append(
					report(dec,"STD buffer scale")
					+report(dec,"STD buffer size")
					);
		}
		if (dec.hasPTS()) {
			msg.append(report(dec,"PTS"));
			if (dec.hasDTS()) {
				msg.append(report(dec,"DTS"));
			}
		}
		return scrolledTextWithHex(msg,dec.buffer);
	}

	public String treeLabel() {
		return "elementary packet S"+dec.getStreamId()+" ["+dec.getLength()+"] #"+index;
	}
	
	public long getIndex() {
		return index;
	}
	
	/**
	 * The clone uses this decoder object and index, and gets a new payload child.
	 */
	public PacketInterpreter adoptedClone(TreeNode parent) {
		return new Packet11172(parent,dec,index);
	}
	
	/**
	 * Every byte from offset 6 up to the STD buffer field, or up to the PTS when there is none,
	 * must be 0xFF stuffing. With the STD buffer present, the last two bytes before afterSTDBuffer
	 * are not checked.
	 */
	public void scanForErrors(DiagnosticSink sink) throws IOException {
		for (int i = 6; i < dec.afterSTDBuffer - (dec.hasSTDBuffer() ? 2 : 0); i++)
			this.assertMarker_(sink,"stuffing_byte",0xFF,"0xff",i * 8,8);
		if (dec.hasPTS()) {
			// (from 13818)
			// '0010' 4 bits
			// PTS [32..30] 3 bits
			// '1' 1 bit
			// PTS [29..15] 15 bits
			// '1' 1 bit
			// PTS [14..0] 15 bits
			// '1' 1 bit
			this.assertMarker_(sink,"PTS",1,"1",dec.afterSTDBuffer*8+7,1);
			this.assertMarker_(sink,"PTS",1,"1",dec.afterSTDBuffer*8+7+16,1);
			this.assertMarker_(sink,"PTS",1,"1",dec.afterSTDBuffer*8+7+32,1);
			if (dec.hasDTS()) {
				// (from 13818)
				// '0001' 4 bits
				// DTS [32..30] 3 bits
				// '1' 1 bit
				// DTS [29..15] 15 bits
				// '1' 1 bit
				// DTS [14..0] 15 bits
				// '1' 1 bit
				this.assertMarker_(sink,"DTS",1,"1",dec.afterPTS*8+7,1);
				this.assertMarker_(sink,"DTS",1,"1",dec.afterPTS*8+7+16,1);
				this.assertMarker_(sink,"DTS",1,"1",dec.afterPTS*8+7+32,1);
			}
		} else {
			// one byte in place of the PTS
			this.assertMarker_(sink,"no PTS",0x0F,"'0000 1111'",dec.afterSTDBuffer*8,8);
		}
	}
	/**
	 * Passes the decoder and this packet's index, so every report names the packet it came from.
	 */
	public void assertMarker_(DiagnosticSink sink, String messagePrefix, int expected, String expectedString, int bitOff, int bitLength) {
		PESPacket.assertMarker(sink,messagePrefix,expected,expectedString,dec,bitOff,bitLength,index);
	}

	public int getStreamID() {
		return dec.getStreamId();
	}

}
