/*
 * Decodes the fixed 12-byte DSMCC message header plus its adaptation bytes. The constructor first
 * checks the protocol discriminator on the raw buffer, then trims the buffer to 12 plus the
 * adaptation length, so getLength covers the header and adaptation, and payloadLength subtracts
 * that from the overall message size.
 */
package com.evtario.jmftoy.decoders.dsmcc;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;
import java.text.MessageFormat;

public class DSMCCMessageHeaderDecoder extends CommonDecoder {
    public static final int PROTOCOL_DISCRIMINATOR = 0x11;

    public DSMCCMessageHeaderDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);

        try {
            int protocolDiscriminator = buffer.getUnsignedByte(0);
            if (PROTOCOL_DISCRIMINATOR != protocolDiscriminator) {
                String message = MessageFormat.format(
                        "DSMCC message must begin with protocolDiscriminator={0}, not {1}",
                        PROTOCOL_DISCRIMINATOR,
                        protocolDiscriminator
                );
                throw new DecodeException(message, buffer);
            }
        } catch (IOException e) {
            // An I/O failure while reading the first byte surfaces as a DecodeException, so the
            // constructor throws only that checked type.
            throw new DecodeException(e);
        }

        shrinkBuffer(12 + getAdaptationLength_());
    }

    public int getProtocolDiscriminator() {
        return integer(0, 8);
    }

    public int getdsmccType() {
        return integer(8, 8);
    }

    public int getMessageId() {
        return integer(16, 16);
    }

    public long getTransactionId() {
        return long_(32, 32);
    }

    public int getAdaptationLength_() throws DecodeException {
        // Byte 8 is skipped; byte 9 holds the adaptation length and bytes 10 and 11 hold the
        // message length.
        return integerD(72, 8);
    }

    public int getAdaptationLength() {
        return integer(72, 8);
    }

    public int getMessageLength() {
        return integer(80, 16);
    }

    public int getOverallMessageLength() {
        return 12 + getMessageLength();
    }

    public int payloadLength() {
        int om = getOverallMessageLength();
        int hl = (int) getLength();
        // Example: a message length of 40 with an adaptation length of 4 gives 52 - 16 = 36
        // payload bytes.
        return om - hl;
    }

    public ByteSequence getDSMCCAdaptationHeaderBuffer() {
        return new ShiftedSequence(buffer, 12);
    }

    public boolean hasAdaptation() {
        return getAdaptationLength() > 0;
    }
}
