/*
 * Computes the MPEG CRC-32 bit by bit, feeding each byte most significant bit first into a
 * register that is kept bit-reflected. The register starts at all ones. completion converts the
 * register into four output bytes, and check runs the CRC over a whole buffer and tests for a zero
 * residue.
 */
package com.evtario.jmftoy;

import java.io.IOException;

public class MPEGCRC {
    public long state = 0xFFffFFffL;
    public static final long FROB = 0xEDB88320L;
    public void update(int b) {
        for (int i = 0; i < 8; ++i) {
            // Takes bit 7 first and bit 0 last; only the low 8 bits of b are used, so a
            // sign-extended byte gives the same result.
            int bit = (b >> (7 - i)) & 1;
            twiddle(bit);
        }        
    }
    public void update(ByteSequence buf, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        AbstractByteSequence.fullRead(buf, offset, bytes, 0, length);
        for (int i = 0; i < bytes.length; ++i) {
            update(bytes[i]);
        }
    }
    public byte[] completion() {
        // The register is held reflected, so each of its low four bytes is bit-reversed, lowest
        // byte first.
        return new byte[] 
        {
                reversebits((byte)state), 
                reversebits((byte)(state >> 8)), 
                reversebits((byte)(state >> 16)),
                reversebits((byte)(state >> 24))
        };
    }
    
    public static byte reversebits(byte x) {
        byte rval = 0;
        for (int i = 0; i < 8; ++i) {
            if (0 != (x & (1 << i))) {
                rval |= 0x80 >> i;
            }
        }
        return rval;
    }
    
    public static boolean check(ByteSequence buf) throws IOException {
        MPEGCRC crc = new MPEGCRC();
        crc.update(buf, 0, (int)buf.getLength());
        // A buffer that ends with its correct CRC leaves the register at zero.
        return 0L == crc.state;
    }
    private void twiddle(int bit) {
        state = transform(state, bit);
    }
    
    public static long transform(long state, int bit) {
        // If the low register bit XOR the input bit is 1, the negation gives all ones and selects
        // the polynomial; otherwise frob is 0. The register is then shifted right and XORed with
        // frob.
        long frob = 0xFFFFffffL & (-((state ^ bit) & 1L) & FROB);
        return (state >> 1) ^ frob;
    }
}
