/*
 * Lazily copies a source byte sequence into a destination file, deleting any existing destination
 * first, and serves reads and writes from that copy. alreadyCopied marks how far the copy has
 * reached. Reading a block or setting a byte beyond it first extends the copy in block-sized
 * chunks, and finishCopy or finalization copies the rest. An optional dialog shows alreadyCopied
 * as a fraction of length.
 */
package com.evtario.jmftoy;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

/** a file-backed ByteSequence which is filled on demand
 * from an original ByteSequence.
 */
public class FileCopyByteSequence extends FileByteSequence {
	ByteSequence src;
	long alreadyCopied;
	protected JProgressBar progressBar;
	
	private static final int PROGRESS_SCALE = 10000;

	public FileCopyByteSequence(File src, File dst)
			throws IOException {
		super(afterNuke(dst), dst.getPath());
		// Set after super because the freshly created destination is empty. The reported length is
		// the source file's size.
		length = src.length();
		this.src = new FileByteSequence(new RandomAccessFile(src, "r"), src.getPath());
		this.alreadyCopied = 0L;
	}

	/**
	 * Deleting first means any existing destination content is discarded before the copy begins.
	 */
	private static RandomAccessFile afterNuke(File dst) throws FileNotFoundException {
		dst.delete();
		return new RandomAccessFile(dst, "rw");
	}

	public FileCopyByteSequence(ByteSequence src, File dst)
			throws IOException {
		super(afterNuke(dst), dst.getPath());
		length = src.getLength();
		this.src = src;
		this.alreadyCopied = 0L;
	}
	
	public void popUpProgressBar(Dimension sz) {
		JDialog dlg = new JDialog((Frame) null, FileCopyByteSequence.class.getSimpleName(), false);
		dlg.setResizable(true);
		progressBar = new JProgressBar(0, PROGRESS_SCALE);
		dlg.getContentPane().add(progressBar);
		dlg.pack();
		progressBar.setSize(sz);
		dlg.setVisible(true);			 
	}
	
	@Override
	protected void finalize() throws Throwable {
		finishCopy();
		super.finalize();
	}
	
	/** copy remainder of file from src to dst */
	public void finishCopy() throws IOException {
		copyTo(length);
	}
	
	@Override
	public synchronized void setByte(long offset, byte newValue) throws IOException {
		// Copying past the offset before writing ensures a later copyTo cannot overwrite the new
		// byte. It copies up to one block beyond the offset, capped at length.
		if (offset >= alreadyCopied)
			copyTo(Math.min(offset + BLOCKSIZE, length));
		super.setByte(offset, newValue);
	}
	
	@Override
	protected CachedBlock getCacheBlock(long base, long offset)
			throws IOException {
		if (base + offset >= alreadyCopied)
			copyTo(Math.min(base + BLOCKSIZE, length));
		return super.getCacheBlock(base, offset);
	}

	/**
	 * Appends from alreadyCopied until tgt is reached. src.read may return less than a full
	 * buffer, so the loop repeats. The last chunk can run up to a block past tgt.
	 */
	private void copyTo(long tgt) throws IOException {
		byte[] buf = new byte[BLOCKSIZE];
		f.seek(alreadyCopied);
		while (tgt > alreadyCopied) {
			int n = src.read(alreadyCopied, buf, 0, buf.length);
			try {
				f.write(buf, 0, n);
			} catch (RuntimeException e) {
				System.err.println("failed to write " + n + " bytes at " + alreadyCopied + "/" + alreadyCopied);
				throw e;
			}
			alreadyCopied += n;
			maybeUpdateProgressBar();
		}
		
	}

	protected void maybeUpdateProgressBar() {
		if (null != progressBar) {
			// Multiplying before dividing, in long arithmetic, keeps precision. For example, 32768
			// of 65536 bytes gives 10000 * 32768 / 65536 = 5000.
			progressBar.setValue((int) (PROGRESS_SCALE * alreadyCopied / length));
		}		
	}
}
