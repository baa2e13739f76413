/*
 * Decodes one GXF packet header and builds the interpreter for its payload, which becomes this
 * node's only child. The constructor runs GXFPacketDecoder in the superclass call and declares
 * DecodeException. It then dispatches on the packet type: map, media and field locator table
 * payloads get dedicated interpreters, and every other type gets a hex dump. The sequence index
 * numbers the node and is also passed to media payloads.
 */
package com.evtario.jmftoy.pi.gxf;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.gxf.GXFPacketDecoder;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter.Numbered;
import com.evtario.jmftoy.pi.PacketInterpreter.PacketCloneable;
import com.evtario.jmftoy.pi.ParentPacketDecodable;

import java.awt.Component;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

public class GXFPacket 
extends ParentPacketDecodable<GXFPacketDecoder>
implements Numbered, PacketCloneable {


	public static final String DESCRIPTION = "GXF packet";
	public final long index;
	public final PacketInterpreter payloadPacket;

	public GXFPacket(TreeNode parent, ByteSequence buffer, long index) throws DecodeException {
		super(parent, new GXFPacketDecoder(buffer));
		this.index = index;
		// dec is only available after the superclass constructor has run, so the payload is
		// interpreted here. payloadPacket is kept as a public field, which GXFStream and
		// MediaTrackGrepBuffer read, and it is also the single child.
		payloadPacket = interpretPayload(dec.getPacketType(), dec.getPayloadBuffer());
		children = Arrays.asList(payloadPacket);
	}

	private PacketInterpreter interpretPayload(int packetType, ByteSequence payloadBuffer) {
		switch(packetType) {
		case 0xBC:
			return new GXFMapPacket(this, payloadBuffer);
		case 0xBF:
			return new GXFMediaPacket(this, payloadBuffer, index);
		case 0xFC:
			return new GXFFLTPacket(this, payloadBuffer); // field locator table
		default:
			return new HexDump("payload", this, payloadBuffer);
		}
	}

	@Override
	public Component getReadout() {
		StringBuilder msg = new StringBuilder(DESCRIPTION + "\n===\n"
				+ "packet type : "+ dec.getPacketType()
				+ " (means "
				+ interpretPacketType(dec.getPacketType())
				+ ")\n"
				+ report(dec, "packet length"));
		return scrolledTextWithHex(msg, dec.buffer);
	}

	/**
	 * Maps a type byte to a name for display. A type with no case gives "unknown" plus its decimal
	 * value, so 0x10 gives "unknown 16". 0xFB and 0xFD are named here, but interpretPayload still
	 * gives them a hex-dump payload.
	 */
	public static String interpretPacketType(int t) {
		switch (t) {
		case 0xFB:
			return "end of stream";
		case 0xFC:
			return "field locator table";
		case 0xFD:
			return "UMF file";
		case 0xBC:
			return "map";
		case 0xBF:
			return "media";
		}
		return "unknown "+t;
	}

	@Override
	public String treeLabel() {
		// The type is shown in decimal. For example, media packet #3 with a decoded length of 100
		// is labelled "GXF packet #3 t=191 [100]".
		return DESCRIPTION + " #"+index+" " + "t=" + dec.getPacketType()+" [" + dec.getPacketLength() +"]";
	}

	public long getIndex() {
		return index;
	}

	/**
	 * This packet was already decoded from these same bytes, so a DecodeException is not expected
	 * here. It is rethrown unchecked because adoptedClone declares no checked exception.
	 */
	public PacketInterpreter adoptedClone(TreeNode parent) {
		try {
			return new GXFPacket(parent, dec.buffer, index);
		} catch (DecodeException e) {
			throw new UndeclaredThrowableException(e, "It worked before, why not this time?");
		}
	}


}
