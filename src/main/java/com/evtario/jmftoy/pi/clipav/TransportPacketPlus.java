/*
 * Wraps one Clip AV packet. A TransportPacketPlusDecoder reads the leading fields (copy permission
 * indicator, arrival time stamp) and hands out the embedded transport packet bytes. Those bytes
 * become the single MPEGTransportPacket child. Length, PID, tree label and readout are all drawn
 * from the decoder and that child. Construction throws DecodeException when decoding fails, which
 * is how the iterator detects bad data.
 */
package com.evtario.jmftoy.pi.clipav;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.clipav.TransportPacketPlusDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;

import javax.swing.tree.TreeNode;

public class TransportPacketPlus extends ParentPacketInterpreter implements
		PacketInterpreter.Numbered, PacketInterpreter.PacketCloneable<TransportPacketPlus>
{
	public static final String DESCRIPTION = "ClipAV";
	TransportPacketPlusDecoder dec;
	MPEGTransportPacket tpkt;
	/**
	 * Sequence number assigned by the iterator; it is passed on to the child transport packet so
	 * both report the same number.
	 */
	public final long index;

	public TransportPacketPlus(TreeNode parent, ByteSequence buffer, long index)
			throws DecodeException
	{
		super(parent);
		this.dec = new TransportPacketPlusDecoder(buffer);
		this.index = index;
		this.tpkt = new MPEGTransportPacket(this,
				this.dec.getTransportPacketBuffer(), index);
		// A fixed-size list of exactly one child, the embedded transport packet.
		this.children = Arrays.asList(new MPEGTransportPacket[]
		{ tpkt });
	}

	/**
	 * The iterator advances its cursor by this value to reach the next packet.
	 */
	public long getLength()
	{
		return this.dec.getLength();
	}

	public Component getReadout()
	{
		StringBuffer msg = new StringBuffer();
		msg.append("ClipAV\n===\n");
		msg.append(this.report(this.dec, "copy permission indicator")
				+ this.report(this.dec, "arrival time stamp"));
		msg.append(this.tpkt.baseReport());
		return scrolledTextWithHex(msg, this.dec.buffer);
	}

	@Override
	public String treeLabel()
	{
		// Produces labels shaped like "ClipAV #5 [cpi flags pid]", mixing decoder and child-packet
		// fields.
		return "ClipAV #" + this.index + " [" + dec.getCopyPermissionIndicator()
				+ " " + this.tpkt.labelFlags() + " " + this.tpkt.getPID() + "]";
	}

	public long getIndex()
	{
		return this.index;
	}

	public int getPID()
	{
		return this.tpkt.getPID();
	}

	/**
	 * Re-decodes the same bytes under a new parent. Since those bytes already decoded once in the
	 * constructor, a DecodeException here is wrapped as unchecked instead of declared.
	 */
	public TransportPacketPlus adoptedClone(TreeNode parent)
	{
		try
		{
			return new TransportPacketPlus(parent, this.dec.buffer, this.index);
		}
		catch (DecodeException e)
		{
			throw new UndeclaredThrowableException(e,
					"this should have exploded long ago");
		}
	}
}
