/*
 * Splits the payload of an H.264 NAL unit of type 6 into child nodes, one per SEI message, and
 * shows the unit itself as a text readout. The constructor walks the payload from offset zero. At
 * each offset parseSEI picks a message class by payload type, and the walk then moves past that
 * message's length. It stops at a 0x80 byte or at the end of the payload, and an exception during
 * the walk becomes a final ExceptionNode child instead of escaping.
 */
package com.evtario.jmftoy.pi.h264;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.LazyNALPacketList;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.h264.NALUnitDecoder;
import com.evtario.jmftoy.decoders.h264.SEIMessageDecoder;
import com.evtario.jmftoy.pi.ExceptionNode;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;

import javax.swing.tree.TreeNode;

public class SEI extends NALUnitDecodable<NALUnitDecoder> {

	public static final int UNIT_TYPE = 6;

	public SEI(TreeNode parent, ByteSequence buffer, LazyNALPacketList.State state)
			throws DecodeException {
		super(parent, new NALUnitDecoder(buffer));

		children = new ArrayList<>();
		// Byte offset in the payload where the next message starts; it also marks where the error
		// node's bytes begin.
		long scan = 0;
		try {

			while (dec.payload.hasByteAt(scan)) {
				{
					// rbsp trailing bits end the message list
					try {
						// Checked only at message boundaries, so the walk returns here with the
						// children found so far.
						if (0x80 == dec.payload.getUnsignedByte(scan))
							return;
					} catch (IOException e1) {
						throw new UndeclaredThrowableException(e1,
								"I totally checked hasByteAt");
					}

				}

				SEIMessage<?> x = parseSEI(this, new ShiftedSequence(
						dec.payload, scan), state);
				children.add(x);

				// A message reporting length zero would leave scan unchanged and repeat the same
				// offset.
				scan += x.getLength();
			}

		} catch (Exception e) {
			// Catching every Exception keeps the messages already decoded; the error node covers
			// the bytes from the failing offset to the end.
			children.add(new ExceptionNode(this, children.size(), e,
					new ShiftedSequence(dec.payload, scan)));
		}
	}

	private static SEIMessage<?> parseSEI(SEI parent, ByteSequence b,
			LazyNALPacketList.State state) throws DecodeException {

		int type = SEIMessageDecoder.getPayloadType(b);

		// Types 0, 1, 6 and 4 get their own classes; every other type becomes a plain SEIMessage
		// that reports only type and size.
		switch (type) {

		case 0:
			return new SEIBufferingPeriod(parent, b, state);

		case 1:
			return new SEIPicTiming(parent, b, state);

		case 6:
			return new SEIRecoveryPoint(parent, b);

		case 4:
			// it's got some structure...
			return SEIUserDataRegistered.parse(parent, b);

		default:

			return new SEIMessage<SEIMessageDecoder>(parent,
					new SEIMessageDecoder(b));
		}

	}

	public Component getReadout() {
		String msg = "Supplemental enhancement information\n==\n"
				+ UnknownNALUnit.basicNALParameters(dec);
		return scrolledTextWithDoubleHex(msg);
	}

	public String treeLabel() {
		return "supplemental enhancement information";
	}

}
