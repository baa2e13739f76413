/*
 * Provides bit-level access to a ByteSequence, numbering bits from the most significant bit of
 * byte 0, so that bit 9 is the second-highest bit of byte 1. Reads and writes of single bits,
 * integers up to 31 bits and longs are built from whole-byte getByte and setByte calls. Methods
 * with a D suffix throw checked exceptions, and their undecorated twins wrap those in
 * UndeclaredThrowableException. The int[] overloads and the Exp-Golomb readers advance a shared
 * one-element offset array, so callers can decode a bit structure field by field.
 */
package com.evtario.jmftoy.decoders;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

public class CommonDecoder {
	private boolean bitD(long off, int subOff) throws DecodeException {
		try {
			// An index past the end that surfaces as ArrayIndexOutOfBoundsException is reported as
			// a short packet instead.
			return 0 != (buffer.getByte(off) & (1 << (7-subOff)));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new DecodeException("packet too short");
		} catch (IOException e) {
			throw new DecodeException(e);
		}
	}

	public boolean bitD(long bitOff) throws DecodeException {
		return bitD(bitOff/8, (int) (bitOff&7));
	}

	public boolean bit(long bitOff) {
		try {
			return bitD(bitOff);
		} catch (Exception e) {
			throw new UndeclaredThrowableException(e);
		}
	}

    public void setBitD(long bitOff, boolean newValue) throws IOException {
        long byteOff = bitOff / 8;
        int subOff = (int) (bitOff & 7);
        int mask = 0x80 >> subOff;
        byte x = buffer.getByte(byteOff);

        if (newValue) {
			buffer.setByte(byteOff, (byte)(x|mask));
        } else {
            buffer.setByte(byteOff, (byte)(x&~mask));
        }
    }

    public void setBit(long bitOff, boolean newValue) {
        try {
            setBitD(bitOff, newValue);
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

	public int integer(long bitOff, int blen) {
		try {
			return integerD(bitOff, blen);
		} catch (DecodeException e) {
			throw new UndeclaredThrowableException(e);
		}
	}

	/**
	 * Example with bitOff=6 and blen=12: this takes the low 2 bits of byte 0, then all of byte 1,
	 * then lastLen=18%8=2 top bits of byte 2, giving 2+8+2 = 12 bits. The 31-bit cap keeps the
	 * result non-negative.
	 */
	public int integerD(long bitOff, int blen) throws DecodeException {
		try {
			if (blen>31)
				throw new DecodeException("integers only have 32-1 bits, not "+blen);
			long off = bitOff/8;
			long bfinale = bitOff+blen;
			long finale = (bfinale-1)/8;

			// Start and end bits fall in the same byte, for example bitOff=3 and blen=5, which
			// gives off=0 and finale=0.
			if (off >= finale) {
				return subByte(buffer.getByte(off), (int) bfinale-1, blen);
			} else {
				int rval = subByte(buffer.getByte(off), 7, 8-(int) (bitOff&7));
				for (off += 1; off < bfinale/8; ++off) {
					rval = (rval << 8) | (0xff & buffer.getByte(off));
				}
				int lastLen = (int) (bfinale % 8);
				if (lastLen > 0) {
					rval = (rval << lastLen) | subByte(buffer.getByte(off), (int) bfinale-1, lastLen);
				}
				return rval;
			}
		} catch (IOException e) {
			throw new DecodeException(e);
		}
	}

    public void setInteger(long bitOff, int blen, int newValue) {
        try {
            setIntegerD(bitOff, blen, newValue);
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    public void setIntegerD(long bitOff, int blen, int newValue) throws IOException {
        setLongD(bitOff, blen, newValue);
    }

    private static int onesMask(int blen) {
        return (1<<blen)-1;
    }

    /**
     * Same walk as integerD, but without the 31-bit cap and accumulating in a long.
     */
    public long longD(long bitOff, int blen) throws DecodeException {
        try {
            long off = bitOff/8;
            long bfinale = bitOff+blen;
            long finale = (bfinale-1)/8;
    
            if (off >= finale) {
                return subByte(buffer.getByte(off), (int) bfinale-1, blen);
            } else {
                long rval = subByte(buffer.getByte(off), 7, 8-(int) (bitOff&7));
                for (off += 1; off < bfinale/8; ++off) {
                    rval = (rval << 8) | (0xff & buffer.getUnsignedByte(off));
                }
                int lastLen = (int) (bfinale % 8);
                if (lastLen > 0) {
                    rval = (rval << lastLen) | subByte(buffer.getByte(off), (int) bfinale-1, lastLen);
                }
                return rval;
            }
        } catch (IOException e) {
            throw new DecodeException(e);
        }
    }

    public long long_(long bitOff, int blen) {
        try {
            return longD(bitOff, blen);
        } catch (DecodeException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    public void setLong(long bitOff, int blen, long newValue) {
        try {
            setLongD(bitOff, blen, newValue);
        } catch (IOException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    public void setLongD(long bitOff, int blen, long newValue) throws IOException {
        long off = bitOff/8;
        long bfinale = bitOff+blen;
        long finale = (bfinale-1)/8;

        if (off >= finale) {
            // Field lies within a single byte.
            long shift = 7-(7&((int) (bfinale-1)));
            // Example with bitOff=3 and blen=5: bfinale=8 gives shift=0 and mask=0x1F, so only the
            // low five bits of the byte are replaced.
            int mask = onesMask(blen)<<shift;
            byte newByte = (byte)((buffer.getByte(off)&~mask) |
                    ((newValue<<shift)&mask));
            buffer.setByte(off, newByte);
        } else {
            // scan counts the field bits consumed so far. It starts as the bits left in the first
            // byte, and that byte's low bits receive the top bits of newValue.
            int scan = 8-(7&((int) bitOff));
            int mask = onesMask(scan);
            byte newByte = (byte)((buffer.getByte(off)&~mask) |
                    ((newValue>>(blen-scan))&mask));
            buffer.setByte(off, newByte);
            for (off += 1; scan+8 < blen; ++off) {
                scan += 8;
                buffer.setByte(off, (byte) (newValue>>(blen-scan)));
            }
            // scan becomes the number of low bits in the last byte that lie outside the field.
            // With bitOff=6 and blen=12, scan goes 2, then 10, then 8-2=6, and mask=0xff<<6 keeps
            // only the byte's top 2 bits for the value; the cast to byte drops the higher bits of
            // newValue<<scan.
            scan = 8-(blen-scan);  // final shift
            mask = 0xff<<scan;
            newByte = (byte)((buffer.getByte(off)&~mask) |
                    ((newValue<<scan)));
            buffer.setByte(off, newByte);
        }
    }

	public static int subByte(byte b, int bfinale, int blen) {
		// Precedence makes this (7-bfinale)&7, so only bfinale's position within its byte matters.
		// With bfinale=17, the shift is 6, which selects the top bits of that byte.
		return  (b>>(7-bfinale&7)) & ((1<<blen)-1);
	}

	public ByteSequence buffer;

	public CommonDecoder(ByteSequence buffer) {
		this.buffer = buffer;
	}

	public long getLength() {
		return buffer.getLength();
	}

    /**
     * Reads 9-bit groups starting at bitBase, each a 1 flag bit followed by 8 data bits, and stops
     * at the first 0 flag or the end of the buffer. The first pass sizes the array and the second
     * fills it.
     */
    protected byte[] snagCCBA(int bitBase) throws DecodeException {
        int i;
        for (i = 0;
                buffer.hasByteAt((i*9+bitBase)/8)
                && bitD(i*9+bitBase);
                ++i)
            continue;
        byte[] rval = new byte[i];
        for (i = 0;
                buffer.hasByteAt((i*9+bitBase)/8)
                && bitD(i*9+bitBase)
                && buffer.hasByteAt((i*9+bitBase+8)/8);
                ++i) {
            rval[i] = (byte) integer(i*9+bitBase+1, 8);
        }
        return rval;
    }

    @Override public String toString() {
        return "CD(buffer=" + buffer + ')';
    }

    protected final void shrinkBuffer(long newLength) throws DecodeException {
        this.buffer = this.buffer.shrunk(newLength);
    }

    public static String string(byte[] bytes) {
        // The String(byte[], int hibyte) constructor with hibyte 0 turns each byte into the char
        // of equal value, 0..255.
        return new String(bytes, 0/* really Latin-1*/);
    }

    public byte[] getBytes(int pos, int len) throws IOException {
        byte[] rval = new byte[len];
        // fullRead must deliver exactly len bytes; fewer becomes an IOException.
        if (len != AbstractByteSequence.fullRead(this.buffer, pos, rval, 0, len))
            throw new IOException("short read");
        return rval;
    }

    /**
     * pos is a byte offset; each char is the next 16-bit big-endian unit.
     */
    public char[] getUnicode16(int pos, int nChars) {
        char[] rval = new char[nChars];
        for (int i = 0; i < rval.length; ++i)
            rval[i] = (char) integer(pos*8 + 16*i, 16);
        return rval;
    }

    /**
     * @param  bitOffset  Single-element integer array containing the bit offset
     *                    of the value within the current CommonDecoder buffer.
     */
    public int uExpGolomb(int[] bitOffset) throws DecodeException {
        int leadingZeroes = 0;
        // Counts 0 bits up to and including the terminating 1, leaving the offset just past it.
        while (! bitD(bitOffset[0]++))
            ++leadingZeroes;
        // Example: bits 00101 give leadingZeroes=2 and suffix 01, so the value is 3+1 = 4 and the
        // offset advances by 5. A lone 1 bit reads zero suffix bits and yields 0.
        int rval = ((1<<leadingZeroes) - 1) + integerD(bitOffset[0], leadingZeroes);
        bitOffset[0] += leadingZeroes;
        return rval;
    }

    /**
     * @param  bitOffset  Single-element integer array containing the bit offset
     *                    of the value within the current CommonDecoder buffer.
     */
    public long uExpGolombL(int[] bitOffset) throws DecodeException {
        int leadingZeroes = 0;
        while (! bitD(bitOffset[0]++))
            ++leadingZeroes;
        long rval = ((1L<<leadingZeroes) - 1) + longD(bitOffset[0], leadingZeroes);
        bitOffset[0] += leadingZeroes;
        return rval;
    }

    public int sExpGolomb(int[] bitOffset) throws DecodeException {
        int u = uExpGolomb(bitOffset);
        return golombUnsignedToSigned(u);
    }

    /**
     * Odd codes map to positive values and even codes to negative ones: 0→0, 1→1, 2→-1, 3→2, 4→-2.
     */
    public static int golombUnsignedToSigned(int u) {
        final int half = (u + 1) / 2;
        return (0 == (u&1)) ? (-half) : half;
    }

    /**
     * Reads a field and advances the shared offset, so that type-specific
     * decoders need not track numerous bit offsets in parallel.
     *
     * @param  bitOffset  Single-element integer-array, the offset within the
     *                    buffer to use in this invocation, which will be bumped
     *                    by {@code blen} before returning
     * @param  blen       bit length of the field beginning at the given offset
     *
     * @return  the integer denoted by the {@code blen}-long bit-sequence at the
     *          given offset within the current buffer, and advances the offset
     *          in case the caller is decoding a bit-structure
     */
    public int integer(int[] bitOffset, int blen) {
        int rval = integer(bitOffset[0], blen);
        bitOffset[0] += blen;
        return rval;
    }

    /**
     * @param  fractionBits  number of bits after the binary point
     */
    public float fixed(long bitOff, int blen, int fractionBits) {
        // Fields wider than 31 bits go through long_, because integer rejects them.
        final float  realNumerator
            = (float) (blen > 31 ? long_(bitOff, blen) : integer(bitOff, blen));
        final int    intDenominator = 1<<fractionBits;

        // Example: a 16-bit raw value of 384 with 8 fraction bits gives 384/256 = 1.5.
        return realNumerator / intDenominator;
    }
}
