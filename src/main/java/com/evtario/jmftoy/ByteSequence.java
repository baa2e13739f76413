package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;

/**
 * Byte source addressed by long offsets from the start of the sequence. getTrueOffset maps an
 * offset back to the underlying source.
 */
public interface ByteSequence {
	public byte getByte(long offset) throws IOException;
	public int getUnsignedByte(long offset) throws IOException;
	public void setByte(long offset, byte newValue) throws IOException;
	public long getLength();
	public boolean hasByteAt(long offset);
	public ByteSequence shrunk(long newLength) throws DecodeException;
	public long getTrueOffset(long offset);
	/**
	 * May copy fewer than length bytes; the count is returned and callers such as fullRead loop.
	 */
	public int read(long pos, byte[] buffer, int i, int length) throws IOException;
	/**
	 * @return a (possibly) hard copy of the given range of this ByteSequence.
	 */
	public ByteSequence harden(long pos, long length) throws IOException;
	public boolean compareTo(ByteSequence arg);
	/**
	 * Returns auxiliary information about the sequence; in particular, BUFFER_LABEL.
	 */
	public Object getProperty(long offset, Object key) throws IOException;
}
