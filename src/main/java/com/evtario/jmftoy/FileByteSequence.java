/*
 * Presents a RandomAccessFile as a random-access byte sequence, served from two cached 64 KiB
 * blocks aligned to block boundaries. getBlockFor keeps the most recently used block in cacheA and
 * the one before it in cacheB. A hit in cacheB swaps the two, and a miss reads a fresh block from
 * the file and pushes cacheA down. Writes go straight to the file and discard both blocks. A
 * shrunk view shares the same file and label but reports a smaller length.
 */
package com.evtario.jmftoy;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;

public class FileByteSequence extends AbstractByteSequence {
	public static final int BLOCKSIZE = 64 * 1024;

	protected RandomAccessFile f;
	private CachedBlock cacheA;
	private CachedBlock cacheB;
	protected long length;
	private String bufferLabel;

	public FileByteSequence(RandomAccessFile _f, String label) throws IOException {
		f = _f;
		bufferLabel = label;
		// The length is taken once here, so later growth of the file is not reflected.
		length = _f.length();
	}

	/** special constructor for shrinking operator produces */
	private FileByteSequence(RandomAccessFile _f, long len, String label) {
		f = _f;
		bufferLabel = label;
		length = len;
	}

	public void close() {
		try {
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public byte getByte(long offset) throws IOException {
		CachedBlock b = getBlockFor(offset);
		return b.getByte(offset);
	}

	/**
	 * Both blocks are dropped so later reads reload from the file and see the new byte.
	 */
	public synchronized void setByte(long offset, byte newValue) throws IOException {
		/* flush current cache */
		cacheB = cacheA = null;
		f.seek(offset);
		f.writeByte(newValue);
	}

	public long getLength() {
		return length;
	}

	/** get new object viewing leading portion of this ByteSequence, sharing the original's data */
	public ByteSequence shrunk(long newLength) {
		if (newLength > length)
			throw new IllegalArgumentException(Messages.getString("FileByteSequence.0")); //$NON-NLS-1$
		return new FileByteSequence(f, newLength, bufferLabel);
	}

	public long getTrueOffset(long fakeOffset) {
		return fakeOffset;
	}

        @Override
	public int read(long pos, byte[] buffer, int offset, int length)
			throws IOException {
		// Returns 0 at or past the end. Otherwise it copies only up to the end of the containing
		// block, so callers wanting more must loop.
		if (pos >= this.length) return 0;
		CachedBlock b = getBlockFor(pos);
		return b.read(pos, buffer, offset, length);		
	}

        @Override
        public Object getProperty(long offset, Object key) {
            if (BUFFER_LABEL.equals(key)) return bufferLabel;
		return null;
	}

	/**
	 * Get block from cache storage, which
	 * might have to be created.  If offset is beyond
	 * the end of the file, an exception is thrown.
	 */
	protected synchronized CachedBlock getBlockFor(long offset)
			throws IOException {
		if (offset >= length)
			throw new IOException(Messages.getString("FileByteSequence.1")); //$NON-NLS-1$
		// Hits in cacheA need no reordering, which makes repeated reads within one block cheapest.
		if (cacheA != null && cacheA.contains(offset)) return cacheA;
		if (cacheB != null && cacheB.contains(offset)) {
			CachedBlock temp = cacheB;
			cacheB = cacheA;
			cacheA = temp;
			return cacheA;
		}
		// For example, offset 70000 with BLOCKSIZE 65536 gives base 65536, the second block.
		long base = (offset / BLOCKSIZE) * BLOCKSIZE;
		CachedBlock rval = getCacheBlock(base, offset);
		cacheB = cacheA;
		cacheA = rval;
		return cacheA;
	}

	protected CachedBlock getCacheBlock(long base, long offset)
			throws IOException {
		f.seek(base);
		CachedBlock rval = new CachedBlock();
		rval.base = base;
		rval.block = new byte[BLOCKSIZE];
		// The local length shadows the field and holds the count actually read, which is short
		// near end of file.
		int length = f.read(rval.block);
		rval.maybeShorten(length, base, offset);
		return rval;
	}

	/**
	 * A copy of one file region starting at base. block.length is the number of valid bytes, which
	 * contains() relies on.
	 */
	protected static class CachedBlock {
		byte[] block;
		long base;

		public byte getByte(long offset) {
			long o2 = offset - base;
			return block[(int) o2];
		}

		private boolean contains(long offset) {
			return offset >= base && offset < base + block.length;
		}

		public int read(long pos, byte[] buffer, int offset, int length) {
			// Assumes pos lies in this block, as getBlockFor guarantees. The copy stops at the
			// block's end even if more was asked for.
			int subOffset = (int) (pos - base);
			int l = Math.min(length, block.length - subOffset);
			System.arraycopy(block, subOffset, buffer, offset, l);
			return l;
		}

		/**
		 * Near end of file the read fills less than a block, so the array is cut to nRead and
		 * contains() then ends at the file's real end. If the requested offset is at or beyond
		 * base + nRead, the data was not there and an IOException is raised instead.
		 */
		public void maybeShorten(int nRead, long base, long offset)
				throws IOException {
			if (nRead < block.length) {
				if (base + nRead <= offset)
					throw new IOException(MessageFormat
							.format(
									Messages.getString("FileByteSequence.2"), //$NON-NLS-1$
									Long.valueOf(base), Integer.valueOf(nRead), Long
											.valueOf(offset)));

				byte[] x = new byte[nRead];
				System.arraycopy(block, // src
						0, x, 0, nRead);
				block = x;
			}
		}
	}
}
