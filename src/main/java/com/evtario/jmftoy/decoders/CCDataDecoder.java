/*
 * Decodes a closed-caption data block whose first byte holds two flags and a 5-bit entry count,
 * followed by that many 3-byte caption entries starting at byte 2. Each entry's first byte carries
 * a valid bit (bit 5) and a 2-bit type (bits 6 and 7), and its next two bytes are the caption
 * data. getPairs decodes every entry into a Pair, while harvestLine21Data copies only the data
 * bytes of valid NTSC entries into a caller-supplied sequence. Bytes from offset 3+3*count onward
 * are exposed as additional data.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.ShiftedSequence;
import com.evtario.jmftoy.Subsequence;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

public class CCDataDecoder extends CommonDecoder {

    public CCDataDecoder(ByteSequence buffer) throws DecodeException {
        super(buffer);
        // The count is read from byte 0 before this check, so a count of 2 requires the byte at
        // offset 3+3*2-1 = 8, that is, nine bytes.
        if (!this.buffer.hasByteAt(properLength()-1))
            throw new DecodeException("buffer too short", this.buffer);
    }

    protected int properLength() throws DecodeException {
        return 3+3*getCCCountD();
    }

    public boolean getProcessCCDataFlag() {
        return bit(1);
    }

    public boolean getAdditionalDataFlag() {
        return bit(2);
    }

    public int getCCCountD() throws DecodeException {
        // Bits 3 to 7 of the first byte, so the count is always in 0..31.
        return integerD(3, 5);
    }

    public int getCCCount() {
        try {
            return getCCCountD();
        } catch (DecodeException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    public static class Pair {
        /**
         * dec must be positioned at the entry's first byte; data1 and data2 are the two following
         * bytes, and dataBuffer views those same two bytes.
         */
        public Pair(CommonDecoder dec) {
            valid = dec.bit(5);
            type = dec.integer(6, 2);
            data1 = dec.integer(8, 8);
            data2 = dec.integer(16, 8);
            this.dataBuffer = new Subsequence(dec.buffer, 1, 2);
        }

        public String getLine21Data() {
            // Mask off the most significant bit of each byte.
            return string(new byte[] {
                (byte) (0x7f&data1),
                (byte) (0x7f&data2),
            });
        }

        public String report() {
            if (!valid)
                return "invalid";

            StringBuffer rval = new StringBuffer();
            rval.append(data1 + " " + data2 + " = '" + getLine21Data() + "'" +
                    " ; type=" + type +
                    "/" + getCCTypeDescription(type));

            return rval.toString();
        }

        public ByteSequence getDataBuffer() {
            return dataBuffer;
        }

        public boolean valid;
        public int type;
        public int data1;
        public int data2;

        private ByteSequence dataBuffer;
    };

    public List<Pair> getPairs() {
        ArrayList<Pair> rval = new ArrayList<Pair>();

        final int n = getCCCount();
        for (int i = 0; i < n; ++i)
            rval.add(new Pair(new CommonDecoder(new ShiftedSequence(buffer, 2+3*i))));

        return rval;
    }

    public ByteSequence getAdditionalCCData() {
        return new ShiftedSequence(buffer, 3+3*getCCCount());
    }

    public static final int TYPE_CODE = 3;
    public static final int NTSC_LINE21_FIELD1 = 0;
    public static final int NTSC_LINE21_FIELD2 = 1;
    public static final int DTVCC_PACKET_DATA = 2;
    public static final int DTVCC_PACKET_START = 3;

    public static String getCCTypeDescription(int type) {
        switch (type) {
        case 0:
            return "NTSC line 21 field 1 closed captions";
        case 1:
            return "NTSC line 21 field 2 closed captions";
        case 2:
            return "DTVCC Channel Packet Data";
        case 3:
            return "DTVCC Channel Packet Start";
        default:
            // The constants above name codes 0..3; any other value is rejected rather than
            // described.
            throw new IllegalArgumentException("known types for cc_type range from 0..3");
        }
    }

    /**
     * Appends the two data bytes of each entry that is valid and has type 0 or 1 to rval and
     * returns that same object; entries of type 2 or 3 are skipped.
     */
    public ByteSequence harvestLine21Data(FrankensteinByteSequence rval) {
        final int n = getCCCount();

        for (int i = 0; i < n; ++i) {
            CommonDecoder d2 = new CommonDecoder(new ShiftedSequence(buffer, 2+3*i));
            if (d2.bit(5)) {
                software:
                switch (d2.integer(6, 2)) {
                case 0:
                case 1:
                    // Skips the entry's flag byte at 2+3*i and takes the two bytes after it.
                    rval.add(new Subsequence(buffer, 2+3*i+1, 2));
                    break software;
                case 2:
                default:
                    break;
                }
            }
        }

        return rval;
    }
}
