package com.evtario.jmftoy.pi.vc1;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import javax.swing.tree.TreeNode;

/**
 * base class of VC1 packets
 */
public abstract class VC1Packet extends ParentPacketInterpreter {

	/**
	 * @param parent
	 */
	protected VC1Packet(TreeNode parent) {
		super(parent);
	}

	/**
	 * parse and dispatch on the byte following the start code prefix.
	 *
	 * @param parent parent object
	 * @param buf buffer starting at the start code
	 * @param state parsing state
	 */
	public static PacketInterpreter parse(PacketInterpreter parent, ByteSequence buf, LazyVC1PacketList.State state)
			throws DecodeException {
		// Needs the 3-byte prefix plus the type byte at offset 3.
		if (!buf.hasByteAt(3))
			throw new DecodeException("no start code", buf);
		int startCode;
		try {
			startCode = buf.getUnsignedByte(3);
		} catch (IOException e) {
			// hasByteAt(3) already passed, so an IOException here is rethrown unchecked.
			throw new UndeclaredThrowableException(e, "I've been lied to");
		}
		// The byte after the prefix selects the packet type, and only 0x0f is handled. Any other
		// value raises DecodeException, which the list turns into a hex dump.
		if (startCode == 0xf)
			return new VC1SequenceHeader(parent, buf);
		else
			throw new DecodeException("VC1 unknown start code " + startCode, buf);

	}

}
