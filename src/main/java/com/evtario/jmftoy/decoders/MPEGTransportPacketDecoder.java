package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketPayload;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Wraps one transport packet of 188 or 204 bytes. Bit offsets count from the sync byte, so bit 8
 * is the first bit of the second byte.
 */
public class MPEGTransportPacketDecoder extends CommonDecoder {
	public MPEGTransportPacketDecoder(ByteSequence buffer) throws DecodeException {
		super(buffer);

		byte sync;
		// A failed read is treated as sync 0, so it is reported as a bad sync byte.
		try { sync = buffer.getByte(0); }
		catch (IOException e) { sync=0; }
		if (sync!=MAGIC_NUMBER)
			throw new DecodeException("Transport packets must begin with 0x47 (!="+Util.hex(0xff&sync)+")", this.buffer);
		// Both 188 and 204 byte packets are accepted, but payload offsets and lengths below are
		// always measured against 188.
		if ((PACKET_LENGTH!= buffer.getLength()) && (OTHER_PACKET_LENGTH!= buffer.getLength()))
			throw new DecodeException("Transport packets must be"+PACKET_LENGTH+" bytes long", this.buffer);
	}

	public static final int PACKET_LENGTH=188;
	public static final int OTHER_PACKET_LENGTH=204;
	public static final int MAGIC_NUMBER=0x47;
	public static final int NULL_PID=0x1FFF;

	/**
	 * If you supply null for either the adaptation or payload, you'll
	 * wind up with an "adaptation-only" or "payload-only" packet.
	 * @param pad pad value, or negative number to adjust payload & pad field going into adaptation field.
	 */
	public static ByteSequence fabricate(boolean payloadUnitStartIndicator,
			boolean transportPriority, int pid,
			int continuityCounter,
			ByteSequence adaptation,
			ByteSequence payload,
			int pad)
	throws IOException
	{
		if ((adaptation == null) && (payload == null) && (pid != NULL_PID))
			throw new IllegalArgumentException("no payload or adaptation?");
		int adaptationLength = (adaptation == null) ? 0 : (int)adaptation.getLength();
		int payloadLength = (payload == null) ? 0 : (int)payload.getLength();
		// The 4 header bytes must fit with the rest. For example 4+10+174=188 fits, while a 175
		// byte payload would not.
		if (4+adaptationLength+payloadLength > PACKET_LENGTH)
			throw new IllegalArgumentException("adaptation + payload will not fit (4+"+adaptationLength+"+"+payloadLength+">"+PACKET_LENGTH);
		
		// A fabricated packet is always 188 bytes, never 204.
		byte[] rval_ = new byte[PACKET_LENGTH];
		ByteSequence rval = new ByteArraySequence(rval_);
		CommonDecoder dec = new CommonDecoder(rval);
		rval_[0] = (byte)(MAGIC_NUMBER);
		dec.setBit(8, false); //TODO support other values for this
		dec.setBit(9, payloadUnitStartIndicator);
		dec.setBit(10, transportPriority);
		dec.setInteger(11, 13, pid);
		dec.setInteger(24, 2, 0); //TODO support other values for this
		dec.setBit(26, adaptation != null);
		dec.setBit(27, payload != null);
		dec.setInteger(28, 4, continuityCounter); //TODO support stuffing packets
		
		int afterAdaptation = 4+adaptationLength;
		if (payload == null) {
			// no payload case
			if (adaptation != null) {
				// adaptation only
				AbstractByteSequence.fill(new ByteArraySequence(rval_, afterAdaptation, PACKET_LENGTH-afterAdaptation), (byte)0xff);
				AbstractByteSequence.overwrite(new ByteArraySequence(rval_, 4, adaptationLength), adaptation);
				// Byte 4 becomes 183 so that 4+1+183=188 and the adaptation field runs to the end.
				// This replaces the first byte of the supplied adaptation.
				dec.setInteger(32, 8, 183); // short (stuffed) adaptation
			}
			else {
				// neither adaptation nor payload: dummy (null PID) packet
				AbstractByteSequence.fill(new ByteArraySequence(rval_, afterAdaptation, PACKET_LENGTH-afterAdaptation), (byte)0);
			}
		}
		else {
			// payload present
			if (adaptation != null)
				AbstractByteSequence.overwrite(new ByteArraySequence(rval_, 4, adaptationLength), adaptation);
			// Negative pad means the payload is right-aligned. Any gap before it is turned into
			// adaptation stuffing.
			if (pad < 0) {
				// put payload at end of frame
				int payloadBegin = PACKET_LENGTH-payloadLength;
				AbstractByteSequence.overwrite(new ByteArraySequence(rval_, payloadBegin, payloadLength), payload);
				if (payloadBegin > afterAdaptation) {
					AbstractByteSequence.fill(new ByteArraySequence(rval_, afterAdaptation, payloadBegin-afterAdaptation), (byte)0xff);
					// The gap has to be declared as adaptation, even if the caller passed none.
					dec.setBit(26, true);
					// The length byte counts from byte 5. For example, a 100 byte payload starts
					// at 88, so the length is 83 and 4+1+83=88.
					dec.setInteger(32, 8, payloadBegin-5);
					// With at least one adaptation byte after the length, the flags byte would
					// otherwise read as 0xff and set every flag.
					if (payloadBegin >= 6 && (adaptation == null || adaptationLength<2)) {
						dec.setInteger(40, 8, 0); // must have adaptation data to fill
					}
				}
			}
			else {
				// put pad value into field between adaptation & payload
				int payloadBegin = afterAdaptation;
				int payloadEnd = payloadBegin + payloadLength;
				int padLength = PACKET_LENGTH - payloadEnd;
				AbstractByteSequence.overwrite(new ByteArraySequence(rval_, payloadBegin, payloadLength), payload);
				AbstractByteSequence.fill(new ByteArraySequence(rval_, payloadEnd, padLength), (byte)pad);
			}
		}
		
		return rval;
	}

	public boolean getTransportErrorIndicator() { return bit(8); }
	public boolean getPayloadUnitStartIndicator() { return bit(9); }
	public void setPayloadUnitStartIndicator(boolean newValue) { setBit(9,newValue); }
	public boolean getTransportPriority() { return bit(10); }
	public int getPID() { return integer(11, 13); }
	public void setPID(int newPID) { setInteger(11, 13, newPID); }
	public int getTransportScramblingControl() { return integer(24, 2); }
	public int getAdaptationFieldControl() { return integer(26, 2); }

	public boolean hasAdaptation() { return bit(26); }
	public void setHasAdaptation(boolean newValue) { setBit(26,newValue); }

	public boolean hasPayload() { return bit(27); }
	public int getContinuityCounter() { return integer(28, 4); }
	public void setContinuityCounter(int newValue) { setInteger(28, 4, newValue); }

	/**
	 * Compare for equality with another frame, ignoring the PCR field.
	 */
	public boolean duplicateOf(MPEGTransportPacketDecoder arg) throws DecodeException, IOException {
		// XXX this is just relative location, not the real location in the stream...
		int[] excluding = new int[]{-99, -99};
		// This is computed before the length check, so a bad adaptation field can throw even when
		// the lengths differ.
		TransportPacketAdaptationDecoder adaptation = getAdaptation(); // XXX may throw exception
		if (adaptation != null) {
			// The range is half-open and relative to byte 4, the start of the adaptation field,
			// hence the i-4 below.
			excluding = adaptation.getPCRLocation(); // XXX may throw exception
		}
		if (arg.buffer.getLength() != buffer.getLength())
			return false;
		for (int i=0; i<buffer.getLength(); i++) {
			// With the default {-99,-99} both tests hold for every i, so all bytes are compared.
			if ((excluding[0] > i-4) || (i-4 >= excluding[1])) {
				if (buffer.getByte(i) != arg.buffer.getByte(i))
					return false;
			}
		}
		return true;
	}

	/** returns a TransportPacketAdaptationDecoder, if an adaptation field is present.  */
	public TransportPacketAdaptationDecoder getAdaptation() throws IOException, DecodeException {
		// Only bit 26 is consulted. The adaptation field always starts at byte 4.
		if (hasAdaptation()) {
			return new TransportPacketAdaptationDecoder(new Subsequence(buffer, 4));
		}
		return null;
	}

	/**
	 * allows caller to specify which PacketInterpreter branch we should attach the new PacketPayload node to.
	 */
	public PacketPayload getPayload(PacketInterpreter parent) throws DecodeException, IOException {
		return new PacketPayload(parent, getPayloadBuffer());
	}
	
	public ByteSequence getPayloadBuffer() throws IOException, DecodeException {
		long offset = getPayloadOffset();
		// An offset of 188 or more means the adaptation field fills the packet. For example, a
		// length byte of 183 gives offset 188.
		if (PACKET_LENGTH <= offset)
			throw new DecodeException("asked for payload, but length=0", buffer);
		return new Subsequence(buffer, offset, PACKET_LENGTH-offset);
	}
	
	public int getPayloadOffset() {
		// The +4 skips the header.
		return (int)(4 + (hasAdaptation() ? getAdaptationLength() : 0));
	}

	public int getPayloadLength() {
		return PACKET_LENGTH - getPayloadOffset();
	}

	/**
	 * @throws UndeclaredThrowableException if the underlying buffer is not
	 * a full length (188 byte) packet, which would have failed when the
	 * MPEGTransportPacketDecoder constructor was called.
	 */
	private long getAdaptationLength() {
		try {
			// The extra 1 counts the length byte itself. For example, a stored 7 means 8 bytes
			// before the payload.
			return 1+buffer.getUnsignedByte(4);
		}
		catch (IOException e) {
			throw new UndeclaredThrowableException(e, "how did you get this short buffer past the constructor?");
		}
	}

}
