/*
 * Presents a file channel as a byte sequence by memory-mapping it lazily in blocks of 2^30 bytes,
 * each mapped on first access and then kept in blocks by block number. getByte and read both go
 * through blockFor, which turns an absolute offset into a block and maps it if needed; MappedBlock
 * then subtracts its base to index its own buffer. The constructor picks the mapping mode once by
 * mapping block 0 read-write, and main times a strided scan of this class against
 * FileByteSequence.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.DecodeException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.util.ArrayList;
import java.util.List;

public class MappedFileByteSequence extends AbstractByteSequence {
	FileChannel source;

	/**
	 * Indexed by block number; slots for blocks not yet touched hold null, so only the blocks
	 * actually reached get mapped.
	 */
	List blocks;

	long length;

	public static final int BLOCK_EXPONENT = 30; /* 2**30 = 1GB */

	protected FileChannel.MapMode readWriteMode;

	public MappedFileByteSequence(FileChannel channel) throws IOException {
		source = channel;
		length = channel.size();

		blocks = new ArrayList(1 + (int) (length >> BLOCK_EXPONENT));
		// On a channel opened for reading only, mapping block 0 read-write throws
		// NonWritableChannelException, which switches every later mapping to READ_ONLY; on success
		// block 0 stays cached. An empty channel makes blockFor(0) throw IOException, so the
		// constructor fails.
		try {
			readWriteMode = FileChannel.MapMode.READ_WRITE;
			blockFor(0);
		} catch (NonWritableChannelException e) {
			// fall back to read-only mapping
			readWriteMode = FileChannel.MapMode.READ_ONLY;
		}
	}

	public byte getByte(long offset) throws IOException {
		MappedBlock b = blockFor(offset);

		return b.getByte(offset);
	}

	private MappedBlock blockFor(long offset) throws IOException {
		if (offset >= length) {
			throw new IOException(Messages
					.getString("FileByteSequence.1")); //$NON-NLS-1$
		}

		// Example: offset 3,000,000,000 shifts to block 2 with base 2,147,483,648; the last block
		// is shortened to length - base so the mapping never runs past the channel size.
		int bNum = (int) (offset >> BLOCK_EXPONENT);

		if (bNum < blocks.size()) {
			MappedBlock rval = (MappedBlock) blocks.get(bNum);
			if (rval != null) {
				return rval;
			}
		}

		long base = (long) bNum << BLOCK_EXPONENT;

		long blockLength = (1L << BLOCK_EXPONENT);

		if ((base + blockLength) > length) {
			blockLength = length - base;
		}

		MappedBlock rval = new MappedBlock(base, source.map(readWriteMode,
				base, blockLength));

		while (bNum >= blocks.size()) {
			blocks.add(null);
		}

		blocks.set(bNum, rval);

		return rval;
	}

	public long getLength() {
		return length;
	}

	public Object getProperty(long offset, Object key) throws IOException {
		return null;
	}

	public long getTrueOffset(long fakeOffset) {
		return fakeOffset;
	}

	/**
	 * A read stops at the end of the block holding pos, so a read that spans a block boundary
	 * returns fewer bytes than asked and the caller must call again.
	 */
	public int read(long pos, byte[] buffer, int offset, int length)
			throws IOException {
		return blockFor(pos).read(pos, buffer, offset, length);
	}

	public void setByte(long offset, byte newValue) throws IOException {
		throw new UnsupportedOperationException();
	}

	public ByteSequence shrunk(long newLength) throws DecodeException {
		return new Subsequence(this, 0, newLength);
	}

	public static class MappedBlock {
		long base;

		ByteBuffer buf;

		public MappedBlock(long base, MappedByteBuffer buf) {
			this.base = base;
			this.buf = buf;
		}

		public byte getByte(long offset) {
			return buf.get((int) (offset - base));
		}

		public int read(long pos, byte[] buffer, int offset, int length) {
			buf.position((int) (pos - base));
			length = Math.min(length, buf.remaining());

			if (length > 0) {
				buf.get(buffer, offset, length);
			}

			return length;
		}
	}

	public static void main(String[] argv) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(argv[0], "r"); //$NON-NLS-1$

		// Runs stride 1 and then stride 188, three rounds each, building a fresh mapped sequence
		// every round.
		for (int stride = 1; stride <= 188; stride += 187) {
			for (int i = 0; i < 3; i++) {
				MappedFileByteSequence buf = new MappedFileByteSequence(raf.getChannel());

				System.out.print("mapped/" + stride + " : ");
				timeScan(buf, stride);

				ByteSequence buf1 = new FileByteSequence(raf, argv[0]);

				System.out.print("cached/" + stride + " : ");
				timeScan(buf1, stride);
			}
		}
	}

	private static void timeScan(ByteSequence buf, int stride) throws IOException {
		long startMS = System.currentTimeMillis();
		long cursor = 0;
		while (buf.hasByteAt(cursor)) {
			buf.getByte(cursor);
			cursor += stride;
		}
		long elapsed = System.currentTimeMillis() - startMS;
		System.out.println(elapsed + "ms elapsed");
	}

}
