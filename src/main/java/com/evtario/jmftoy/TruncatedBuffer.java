/*
 * Presents a ByteSequence cut to a fixed length, passing each read, write and property lookup to
 * the underlying sequence. Every access first checks the offset against `length`, which throws
 * EOFException, and then checks that the underlying sequence actually holds that byte, which
 * otherwise throws MissingMiddleException. `shrunk` only lets the length get smaller.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.DecodeException;

import java.io.EOFException;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * Take a Buffer and truncate it.  Disallow reading/writing of bytes
 * beyond the truncation point.
 */
public class TruncatedBuffer
    extends AbstractByteSequence
{
    protected ByteSequence under;
    protected long length;

    public
    TruncatedBuffer(ByteSequence under, long length)
    {
        this.under = under;
        this.length = length;
    }

    public byte getByte(long offset)
        throws IOException
    {
        if (offset >= length) {
            throw new EOFException(offset + Messages.getString("Subsequence.4")); //$NON-NLS-1$
        } else if (under.hasByteAt(offset)) {
            return under.getByte(offset);
        } else {
            throw new MissingMiddleException();
        }
    }

    public long getLength()
    {
        return length;
    }

    public Object getProperty(long offset, Object key)
        throws IOException
    {
        if (offset >= length) {
            throw new EOFException(offset + Messages.getString("Subsequence.4")); //$NON-NLS-1$
        } else if (under.hasByteAt(offset)) {
            return under.getProperty(offset, key);
        } else {
            throw new MissingMiddleException();
        }
    }

    /**
     * Truncation does not move any offsets, so the offset mapping is passed through unchanged.
     */
    public long getTrueOffset(long fakeOffset)
    {
        return under.getTrueOffset(fakeOffset);
    }

    public int read(long pos, byte buffer[], int offset, int length)
        throws IOException
    {
        if (pos >= this.length) {
            throw new EOFException(pos + Messages.getString("Subsequence.4")); //$NON-NLS-1$
        } else if (under.hasByteAt(pos)) {
            // The byte count is clipped to the truncation point. With length 100, pos 90 and a
            // request for 32 bytes, only 10 bytes are asked of `under`.
            return under.read(pos, buffer, offset, (int) Math.min(length, this.length - pos));
        } else {
            throw new MissingMiddleException();
        }
    }

    public void setByte(long offset, byte newValue)
        throws IOException
    {
        if (offset >= length) {
            throw new EOFException(offset + Messages.getString("Subsequence.4")); //$NON-NLS-1$
        } else if (under.hasByteAt(offset)) {
            under.setByte(offset, newValue);
        } else {
            throw new MissingMiddleException();
        }
    }

    /**
     * A larger length throws DecodeException. If `under` holds the new last byte, `under` does the
     * shrinking itself; otherwise a new TruncatedBuffer is built over the same `under`.
     */
    public ByteSequence shrunk(long newLength)
        throws DecodeException
    {
        if (newLength > this.length) {
            throw new DecodeException
                (MessageFormat.format(Messages.getString("Subsequence.6"), //$NON-NLS-1$
                                      new Object [] {
                                          new Long(newLength),
                                          new Long(this.length)
                                      }), this);
        } else if (under.hasByteAt(newLength - 1)) {
            return under.shrunk(newLength);
        } else {
            return new TruncatedBuffer(under, newLength);
        }
    }

    /**
     * This is thrown when an offset lies inside the length but the underlying sequence does not
     * hold that byte.
     */
    public static class
    MissingMiddleException
        extends IOException
    {

    }
}
