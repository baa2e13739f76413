/*
 * Binary decoding tree for variable-length bit codes: each node has a branch for a 1 bit and one
 * for a 0 bit, and each branch is either another node or a leaf value. decode peeks up to 16 bits
 * at an offset and walks from the root, one bit per level. It returns the leaf with the number of
 * bits consumed. The VariableBitDecoder overload then reads off that many bits to move the cursor
 * past the code.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.decoders.h264.VariableBitDecoder;

public class VBLDecode<T> {
    /**
     * Object so that a branch can hold either a subtree or a leaf; any object that is not a
     * VBLDecode ends the walk.
     */
    public Object one;
    public Object zero;

    public VBLDecode(T one, T zero) {
        this.one = one;
        this.zero = zero;
    }

    public VBLDecode(T one, VBLDecode<T> zero) {
        this.one = one;
        this.zero = zero;
    }

    public VBLDecode(VBLDecode<T> one, T zero) {
        this.one = one;
        this.zero = zero;
    }

    public VBLDecode(VBLDecode<T> one, VBLDecode<T> zero) {
        this.one = one;
        this.zero = zero;
    }

    public VBLDecode(int one, int zero) {
        this.one = new Integer(one);
        this.zero = new Integer(zero);
    }

    public static class Answer<R> {
        public final int bitlength;
        public final R answer;

        public Answer(int bitlength, R answer) {
            this.bitlength = bitlength;
            this.answer = answer;
        }
    }

    public Answer<T> decode(VariableBitDecoder vbd) throws DecodeException {
        Answer<T> rval = this.decode(vbd.dec, vbd.cursor());
        // Consumes exactly the code's length, leaving the cursor on the next code.
        vbd.integer(rval.bitlength);
        return rval;
    }

    public Answer<T> decode(CommonDecoder decode, int bitOffset) {
        int length = 0;
        Object scan = this;
        // Peeks fewer than 16 bits near the end of the data.
        int sz = Math.min(16, (int) (decode.getLength() * 8l - (long) bitOffset));
        for (int q = decode.integer(bitOffset, sz); scan instanceof VBLDecode; ++length) {
            VBLDecode<T> node = (VBLDecode<T>) scan;
            // Tests the highest of the sz peeked bits, then shifts left for the next level. With
            // one = A and zero = a node whose one is B, the bits 01 reach B with length 2.
            if (0 != (q & 1 << sz - 1)) {
                scan = node.one;
            } else {
                scan = node.zero;
            }

            q <<= 1;
        }

        return new Answer<T>(length, (T) scan);
    }

    public static String bitString(CommonDecoder decode, int bitOffset, int bitLength) {
        StringBuffer rval = new StringBuffer();
        for (int i = 0; i < bitLength; ++i) {
            rval.append(decode.bit(bitOffset + i) ? '1' : '0');
        }
        return rval.toString();
    }
}
