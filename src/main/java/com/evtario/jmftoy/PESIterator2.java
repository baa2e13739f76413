/*
 * Reassembles PES packets for one PID from a sequence of transport packets. Each call gathers
 * payloads from one transport packet up to, but not including, the next one with the payload unit
 * start indicator set, which is held in overbite to start the next call. A run that began with
 * that indicator is parsed as a PES packet; a run that did not, or that fails to parse, becomes a
 * BogusPacket, and bytes past the parsed length come back on the following call.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.pi.BogusPacket;
import com.evtario.jmftoy.pi.MPEGElementaryStream;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;

import java.io.IOException;
import java.util.Iterator;

import javax.swing.tree.TreeNode;

public class PESIterator2 extends CachingIterator<PacketInterpreter.Numbered> {
	Iterator<?> transport;

	TreeNode parent;

	int pid;

	long packetNumber = 0;

	MPEGTransportPacketDecoder overbite = null;

	ByteSequence leftover = null;

	public MPEGElementaryStream.State state = new MPEGElementaryStream.State();

	public PESIterator2(TreeNode parent, Iterator<?> transport, int pid) {
		this.parent = parent;
		this.pid = pid;
		this.transport = transport;
	}

	public PESIterator2(TreeNode parent, Iterable<?> transport, int pid) {
		this(parent, transport.iterator(), pid);
	}

	@Override
	protected PacketInterpreter.Numbered manufactureForCache() {
		// The number is taken before any early return, so packet numbers advance even on the call
		// that finds the stream exhausted.
		long pnum = packetNumber++;
		if (leftover != null) {
			BogusPacket rval = new BogusPacket("garbage (missing PUSI?)",
					parent, leftover, pnum);

			leftover = null;

			return rval;
		}

		MPEGTransportPacketDecoder pkt;

		if (overbite == null) {
			pkt = packetWithPID();

			if (pkt == null) {
				return null;
			}
		} else {
			pkt = overbite;
			overbite = null;
		}

		FrankensteinByteSequence payloads = new FrankensteinByteSequence();

		boolean firstHadPUSI = pkt.getPayloadUnitStartIndicator();

		for (;;) {
			addPayload(payloads, pkt);

			pkt = packetWithPID();

			if (pkt == null) {
				break;
			}

			if (pkt.getPayloadUnitStartIndicator()) {
				overbite = pkt;
				break;
			}
		}

		String message;

		if (firstHadPUSI) {
			try {
				PacketInterpreter.Numbered rval = 
					MPEGElementaryStream.getPESPacket_(parent, payloads,
							pnum, state, ElementaryPacketDecoder.MAGIC_PUSI);
				long len = rval.getLength();

				// Example: 400 payload bytes with a parsed PES length of 384 leave 16 bytes
				// starting at offset 384 for the next call.
				if (len < payloads.getLength()) {
					leftover = new ShiftedSequence(payloads, len);
				}

				return rval;
			} catch (DecodeException e) {
				e.printStackTrace();
				message = e.getLocalizedMessage();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				message = e.getLocalizedMessage();
			} catch (IOException e) {
				e.printStackTrace();
				message = e.getLocalizedMessage();
			}
		} else {
			message = "before PUSI"; //$NON-NLS-1$
		}

		return new BogusPacket(message, parent, payloads, pnum);
	}

	private static void addPayload(FrankensteinByteSequence payloads,
			MPEGTransportPacketDecoder first) {
		try {
			// Packets without a payload, or whose payload cannot be read, add nothing; errors are
			// only printed.
			if (first.hasPayload()) {
				payloads.add(first.getPayloadBuffer());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DecodeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts MPEGTransportPacket wrappers, using their decoder, or bare decoders; other items and
	 * packets of other PIDs are consumed and skipped.
	 */
	protected MPEGTransportPacketDecoder packetWithPID() {
		while (transport.hasNext()) {
			Object o = transport.next();
			MPEGTransportPacketDecoder rval;

			if (o instanceof MPEGTransportPacket) {
				MPEGTransportPacket pkt = (MPEGTransportPacket) o;
				rval = pkt.decoder;
			} else if (o instanceof MPEGTransportPacketDecoder) {
				rval = (MPEGTransportPacketDecoder) o;
			} else {
				continue;
			}

			if (pid == rval.getPID()) {
				return rval;
			}
		}

		return null;
	}
}
