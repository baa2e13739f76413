/*
 * Decodes a private stream message whose address size depends on a 3-bit address type.
 * byteAfterAddress maps that type to the offset of the flags byte, and the address, flags, payload
 * and CRC are all located from that offset, with the CRC taken from the last four bytes of the
 * buffer trimmed in the constructor.
 */
package com.evtario.jmftoy.decoders.dsmcc;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class Digicipher2PrivateStreamMessageDecoder extends CommonDecoder {
    public static final int TABLE_ID = 0x88;

    public static final int BROADCAST = 0;
    public static final int SINGLECAST_UNIT = 1;
    public static final int SINGLECAST_NETWORK = 2;
    public static final int MULTICAST40 = 3;
    public static final int MULTICAST16 = 4;
    public static final int MULTICAST24 = 5;

    public Digicipher2PrivateStreamMessageDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
        shrinkBuffer(3 + getMessageLength());
        // Index byteAfterAddress + 4 exists only if the flags byte and the four CRC bytes fit,
        // which keeps the payload length in getPayloadBuffer from going negative.
        if (!this.buffer.hasByteAt(byteAfterAddress() + 4)) {
            throw new DecodeException("buffer too short for address and CRC");
        }
    }

    public int getMessageType() {
        return integer(0, 8);
    }

    public int getAddressType() {
        return integer(9, 3);
    }

    public int getMessageLength() {
        return integer(12, 12);
    }

    public byte[] getAddress() {
        byte[] x = new byte[byteAfterAddress()-3];
        try {
            AbstractByteSequence.fullRead(buffer, 3, x, 0, x.length);
            return x;
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    public int byteAfterAddress() {
        // Example: MULTICAST16 gives 5, leaving a 2-byte address in bytes 3 and 4; BROADCAST and
        // any unlisted type give 3, which means an empty address.
        switch (getAddressType()) {
            case SINGLECAST_UNIT: return 8;
            case SINGLECAST_NETWORK: return 8;
            case MULTICAST40: return 8;
            case MULTICAST16: return 5;
            case MULTICAST24: return 6;
            case BROADCAST:
            default: return 3;
        }
    }

    public int bitAfterAddress() {
        return 8*byteAfterAddress();
    }

    public boolean getFramesExtensionFlag() {
        // The flags byte holds three single-bit flags followed by a 5-bit version.
        return bit(bitAfterAddress());
    }

    public boolean getSegmentationOverlayIncluded() {
        return bit(bitAfterAddress()+1);
    }

    public boolean getMessagePreambleIncluded() {
        return bit(bitAfterAddress()+2);
    }

    public int getMessageTypeVersion() {
        return integer(bitAfterAddress()+3, 5);
    }

    public ByteSequence getPayloadBuffer() {
        int o = byteAfterAddress()+1;
        return new Subsequence(buffer, o, buffer.getLength() - o - 4);
    }

    public long getCRC() {
        return long_(8*buffer.getLength() - 32, 32);
    }
}
