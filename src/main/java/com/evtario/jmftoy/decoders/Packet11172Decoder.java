package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class Packet11172Decoder extends CommonDecoder {
	/**
	 * All offsets are byte offsets from the start of the packet. The buffer is cut to 6 +
	 * packet_length.
	 */
	public Packet11172Decoder(ByteSequence buffer) throws DecodeException {
		super(buffer);
		shrinkBuffer(6+getPacketLength());
		// For stream 0xBF there are no optional fields, so everything starts at byte 6.
		afterDTS=afterPTS=afterSTDBuffer=afterStuffing=payloadStart=6;
		if (isMildlyTricky()) {
			try {
				// Bytes with the top bit set are stuffing. Running off the end becomes a
				// DecodeException.
				while (0!=(0x80&buffer.getByte(afterStuffing))) {
					afterStuffing++;
				}
			} catch (IOException e) {
				throw new DecodeException(e, buffer);
			}
			// Each offset depends on the one before, so this order must be kept. STD buffer is 2
			// bytes, PTS and DTS 5 each.
			afterSTDBuffer=afterStuffing+(hasSTDBuffer()?2:0);
			afterPTS=afterSTDBuffer+(hasPTS()?5:0);
			afterDTS=afterPTS+(hasDTS()?5:0);
			// Without a PTS, the one byte in its place is skipped.
			payloadStart=hasPTS()?afterDTS:(afterSTDBuffer+1);
		}
	}

	public int getStreamId() {
		return integer(24,8);
	}

	/**
	 * whether the code is going to have to look around more than simple fixed
	 * offsets to work out where things are inside an elementary packet (because
	 * stream_id is 0xBF the stuffing, std buffer, PTS and DTS may all be absent.
	 */
	public boolean isMildlyTricky() {
		return getStreamId()!=0xBF;
	}

	// TODO handle error case for stupidly high packet_length
	public int getPacketLength() {
		return integer(32, 16);
	}

	public boolean hasSTDBuffer() {
		return (1==integer(afterStuffing*8,2));
	}
	public boolean getSTDBufferScale() {
		return bit(afterStuffing*8+2);
	}
	public int getSTDBufferSize() {
		return integer(afterStuffing*8+3, 13);
	}

	public boolean hasPTS() {
		// Marker 2 means PTS only, and 3 means PTS and DTS.
		switch (integer(afterSTDBuffer*8, 4))
		{
		case 2:
		case 3: return true;
		default: return false;
		}
	}

	public TimeStamp getPTS() {
		try {
			// The 33-bit value follows the 4-bit marker.
			return ElementaryPacketDecoder.get33int(this, afterSTDBuffer*8+4);
		} catch (DecodeException e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	public boolean hasDTS() {
		return (3==integer(afterSTDBuffer*8,4));
	}
	public TimeStamp getDTS() {
		try {
			return ElementaryPacketDecoder.get33int(this, afterPTS*8+4);
		} catch (DecodeException e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	protected int payloadStart;

	public ByteSequence getPayloadBuffer() {
		return new ShiftedSequence(buffer, payloadStart);
	}

	public int afterStuffing;
	public  int afterSTDBuffer;
	public  int afterPTS;
	public  int afterDTS;
}
