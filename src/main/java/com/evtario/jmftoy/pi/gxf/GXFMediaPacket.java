/*
 * Wraps a media payload as a tree leaf that carries the sequence number of its enclosing GXF
 * packet. The decoder supplies the media type and track number for the label and the readout
 * fields, and adoptedClone rebuilds an equivalent node under a different parent.
 */
package com.evtario.jmftoy.pi.gxf;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.gxf.GXFMediaPacketDecoder;
import com.evtario.jmftoy.pi.LeafPacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter.Numbered;
import com.evtario.jmftoy.pi.PacketInterpreter.PacketCloneable;

import java.awt.Component;

import javax.swing.tree.TreeNode;

public class GXFMediaPacket extends LeafPacketInterpreter implements Numbered, PacketCloneable {

	public static final String DESCRIPTION = "media";

	GXFMediaPacketDecoder dec;
	/**
	 * Sequence number of the enclosing GXF packet, passed down unchanged so the media node is
	 * numbered the same as its container.
	 */
	public final long index;

	public GXFMediaPacket(TreeNode parent, ByteSequence buffer, long index){
		super(parent);
		dec = new GXFMediaPacketDecoder(buffer);
		this.index = index;
	}

	public long getLength() {
		return dec.getLength();
	}
	
	@Override
	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append(DESCRIPTION + "\n===\n"
				+ report(dec, "media type")
				+ report(dec, "track number")
				+ report(dec, "media field number")
				+ report(dec, "time line field number")
				+ report(dec, "time line field number valid"));
		return scrolledTextWithHex(msg, dec.buffer);
	}

	@Override
	public String treeLabel() {
		return DESCRIPTION + " " + dec.getMediaType() + " t" + dec.getTrackNumber();
	}

	public long getIndex() {
		return index;
	}

	/**
	 * Builds a fresh node over the same buffer and index instead of reusing this one, so the copy
	 * can sit under another tree parent.
	 */
	public PacketInterpreter adoptedClone(TreeNode parent) {
		return new GXFMediaPacket(parent, dec.buffer, index);
	}

	
}
