/*
 * Decodes a subtitling descriptor as a two-byte header followed by a run of eight-byte entries,
 * each read through a SubtitlingEntry placed at its offset. getEntryCount, getEntry and
 * whineLeftovers all rest on that same layout.
 */
package com.evtario.jmftoy.decoders.descriptors.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.ProgramDescriptorDecoder;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class SubtitlingDescriptorDecoder extends ProgramDescriptorDecoder {
    public static final int TAG = 0x59;

    public SubtitlingDescriptorDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
    }

    public int getEntryCount() {
        // Example: a length of 18 gives (18 - 2) / 8 = 2 entries, and integer division drops any
        // trailing partial entry.
        return (int) ((getLength() - 2) / SubtitlingEntry.LENGTH);
    }

    /**
     * The index i is not range-checked here, so keep it below getEntryCount().
     */
    public SubtitlingEntry getEntry(int i) throws DecodeException {
        return new SubtitlingEntry(new Subsequence(buffer, 2 + i * SubtitlingEntry.LENGTH));
    }

    public String whineLeftovers() {
        // Length % 8 == 2 holds exactly when the bytes after the header form whole entries, so 18
        // passes and 21 returns the warning; an empty string means there is nothing to report.
        if (getLength() % SubtitlingEntry.LENGTH != 2) {
            return "has a fragmentary subtitling descriptor";
        } else {
            return "";
        }
    }

    public static class SubtitlingEntry extends CommonDecoder {
        public static final int LENGTH = 8;

        public SubtitlingEntry(ByteSequence buffer) throws DecodeException {
            super(buffer);
            shrinkBuffer(LENGTH);
        }

        public String getISO639LanguageString() {
            try {
                char[] x = new char[3];
                // Each byte is cast straight to a char, so byte values map onto the first 256 code
                // points; an IOException is rethrown unchecked, so the getter declares no
                // exception.
                x[0] = (char) buffer.getUnsignedByte(0);
                x[1] = (char) buffer.getUnsignedByte(1);
                x[2] = (char) buffer.getUnsignedByte(2);

                return new String(x);
            } catch (IOException e) {
                throw new UndeclaredThrowableException(e);
            }
        }

        public int getSubtitlingType() {
            return integer(24, 8);
        }

        public int getCompositionPageID() {
            return integer(32, 16);
        }

        public int getAncillaryPageID() {
            return integer(48, 16);
        }
    }
}
