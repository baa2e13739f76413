/*
 * Decodes a teletext descriptor as a two-byte header followed by five-byte entries, each read
 * through a TeletextEntry confined to its own bytes. The entry count, the entry offsets and the
 * leftover check all rest on that layout, and decodeTeletextType turns an entry's type code into
 * text.
 */
package com.evtario.jmftoy.decoders.descriptors.dvb;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.descriptors.ProgramDescriptorDecoder;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class TeletextDescriptorDecoder extends ProgramDescriptorDecoder {
    public static final int TAG = 0x56;

    public TeletextDescriptorDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
    }

    public int getEntryCount() {
        // Example: a length of 12 gives (12 - 2) / 5 = 2 entries.
        return (int) ((getLength()-2) / TeletextEntry.LENGTH);
    }

    public TeletextEntry getEntry(int i) throws DecodeException {
        // The index is not range-checked, so callers should stay below getEntryCount().
        return new TeletextEntry(new Subsequence(buffer, 2+i*TeletextEntry.LENGTH));
    }

    public String whineLeftovers() {
        // A length of 14 leaves 14 % 5 = 4, so the last four bytes form a partial entry and the
        // warning is returned.
        if (getLength() % TeletextEntry.LENGTH != 2) {
            return "has a fragmentary teletext descriptor";
        } else {
            return "";
        }
    }

    public static class TeletextEntry extends CommonDecoder {
        public static final int LENGTH = 5;

        public TeletextEntry(ByteSequence buffer) throws DecodeException {
            super(buffer);
            // Cuts the view to five bytes, so reads on this entry do not run into the next one.
            shrinkBuffer(LENGTH);
        }

        public String getISO639LanguageString() {
            try {
                return string(getBytes(0, 3));
            } catch (IOException e) {
                throw new UndeclaredThrowableException(e);
            }
        }

        public int getTeletextType() {
            // Byte 3 is split into a 5-bit type (bits 24-28) and a 3-bit magazine number (bits
            // 29-31); byte 4 holds the page number.
            return integer(24, 5);
        }

        public int getTeletextMagazineNumber() {
            return integer(29, 3);
        }

        public int getTeletextPageNumber() {
            return integer(32, 8);
        }
    }

    public static String decodeTeletextType(int tt) {
        switch (tt) {
            case 0x01:
                return "initial Teletext page";
            case 0x02:
                return "Teletext subtitle page";
            case 0x03:
                return "additional information page";
            case 0x04:
                return "programme schedule page";
            case 0x05:
                return "Teletext subtitle page for hearing impaired people";
            default:
                // Every code not listed above, including 0, falls through to here.
                return "<reserved>";
        }
    }
}
