/*
 * Wraps one transport packet as a tree node: it decodes the header, then adds a child for the
 * adaptation field and one for the payload, putting a BogusPacket node in place of either part
 * that fails to decode. The packet's buffer is wrapped first so that it, and every hardened
 * subsequence cut from it, answers a packet-number property with this packet's index.
 * lookupPacketNumber reads that property back from such a buffer. The tree label packs the
 * continuity counter and flag letters into a short summary.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.TransportPacketAdaptationDecoder;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.tree.TreeNode;

@SuppressWarnings("serial")
public class MPEGTransportPacket extends ParentPacketInterpreter  implements PacketInterpreter.Numbered
{
	public MPEGTransportPacketDecoder decoder;
	public PacketPayload payload;
	/**
	 * Position number given by the caller, shown in the label and returned through the
	 * packet-number property.
	 */
	public final long index;
	

	public MPEGTransportPacket(TreeNode parent, ByteSequence buffer, long index) throws DecodeException {
		super(parent);
		this.index = index;
		// Wrapping comes before the decoder is built, so decoder.buffer and getBuffer carry the
		// packet-number property.
		buffer = new PacketNumberSequence(buffer);
		decoder = new MPEGTransportPacketDecoder(buffer);
		
		ArrayList subs= new ArrayList();
		try {
			TransportPacketAdaptationDecoder adDecoder = decoder.getAdaptation();
			if (adDecoder != null)  {
				TransportPacketAdaptation pkt = new TransportPacketAdaptation(this, adDecoder);
				subs.add(pkt);
			}
		}
		catch (Exception e) {
			// The bogus node covers the buffer from byte 4, past the four-byte packet header.
			subs.add(new BogusPacket("corrupt adaptation:" + e.getMessage(), //$NON-NLS-1$
					this, new Subsequence(buffer, 4L), 0));
		}
		
		// payload stays null when there is no payload or when it fails to decode; getPayloadLength
		// then gives 0.
		if (decoder.hasPayload()) {
			try {
				payload = decoder.getPayload(this);
				subs.add(payload);
			}
			catch (Exception e) {
				// A payload failure is shown over the whole packet buffer, starting at offset 0.
				subs.add(new BogusPacket(e.getLocalizedMessage(), this, buffer, 0));
			}
		}
		
		setChildren(subs);
	}

	/**
	 * Return the length of the "payload".
	 * 
	 * @return int payload length ; zero if no payload.
	 */
	public int getPayloadLength() {
		return payload != null ? (int) payload.getLength() : 0;
	}
	
	public boolean getPayloadUnitStartIndicator() {
		return decoder.getPayloadUnitStartIndicator();
	}

	public static final String DESCRIPTION = Messages.getString("MPEGTransportPacket.0"); //$NON-NLS-1$

	public Component getReadout() {
		String msg = DESCRIPTION+"\n"+baseReport(); //$NON-NLS-1$
		
		return scrolledTextWithHex(msg, getBuffer());
	}

	public String baseReport() {
		return report(decoder, "Transport error indicator") //$NON-NLS-1$
			 + report(decoder, "Payload unit start indicator") //$NON-NLS-1$
			 + report(decoder, "Transport priority") //$NON-NLS-1$
			 + report(decoder, "PID") //$NON-NLS-1$
			 + report(decoder, "Transport scrambling control") //$NON-NLS-1$
			 + report(decoder, "Adaptation field control") //$NON-NLS-1$
			 + report(decoder, "Continuity counter"); //$NON-NLS-1$
	}

	public int getPID() {
		return decoder.getPID();
	}
	
	public void debug_SetPayload(PacketPayload x) {payload = x;}
	
	public String treeLabel() {
		return "Transport packet #"+index + " [" + labelFlags() + " " + decoder.getPID() + "]";  //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-1$
	}

	/**
	 * Builds counter, t/f for the start indicator, a space, then adaptation and payload letters.
	 * For example, counter 3 with no adaptation, a payload and the start indicator clear gives "3f
	 * p"; counter 7 with flagged adaptation and payload start gives "7t AP". An adaptation field
	 * that fails to decode shows "e".
	 */
	public String labelFlags() {
		String adaptationFlag = null;
		try {
			if (decoder.hasAdaptation()) {
				adaptationFlag = decoder.getAdaptation().anyFlags() ? "A" : "a";			 //$NON-NLS-2$//$NON-NLS-1$
			}
			else adaptationFlag = "";
		}
		catch (Exception e) {
			adaptationFlag = "e"; //$NON-NLS-1$
		}
		// P/p appears only when a payload is present, while t/f always reflects the start
		// indicator.
		String flags = adaptationFlag + (decoder.hasPayload() ? (decoder.getPayloadUnitStartIndicator() ? "P" : "p") : ""); //$NON-NLS-2$ //$NON-NLS-1$ //$NON-NLS-3$
		flags = decoder.getContinuityCounter() + (decoder.getPayloadUnitStartIndicator() ? "t":"f") + " " + flags; //$NON-NLS-2$ //$NON-NLS-1$
		return flags;
	}

	public long getLength() {
		return getBuffer().getLength();
	}

	protected ByteSequence getBuffer() {
		return decoder.buffer;
	}
	
	public long getIndex() {
		return index;
	}
	
	/**
	 * Object.equals is identity here, so only this exact instance matches as the key.
	 */
	public static final Object PACKET_NUMBER_PROPERTY = new Object();
		
	/**
	 * Non-static inner class, so getLocalProperty can read the enclosing packet's index.
	 */
	public class PacketNumberSequence extends Subsequence {

		public PacketNumberSequence(ByteSequence sub) {
			super(sub, 0);
		}
		
		@Override
		public Object getLocalProperty(long offset, Object key) {
			// Any other key falls through to the wrapped sequence's own properties.
			if (PACKET_NUMBER_PROPERTY.equals(key))
				return new Long(index);
			else return super.getLocalProperty(offset, key);
		}

		@Override
		public ByteSequence harden(long pos, long length) throws IOException {
			// Rewrapping the hardened copy keeps the packet-number property on sequences derived
			// from this buffer.
			return new PacketNumberSequence(super.harden(pos, length));
		}
		
	}
	
	/** Discover a packet number associated with a buffer (or a subsequence
	 * thereof) returned by getBuffer().
	 */
	public static Long lookupPacketNumber(ByteSequence buffer) throws IOException {
		if (buffer == null) return null;
		// The property is asked for at offset 0 of the given buffer; a null buffer returns null
		// without a lookup.
		return (Long) buffer.getProperty(0, PACKET_NUMBER_PROPERTY);
	}

}
