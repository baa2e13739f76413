/*
 * Runs an external decoder executable over an H.264 elementary stream. While it runs, its stdout
 * and stderr show live in a split pane, and each is also copied to a log file. wtf picks or
 * extracts the .h264 input, launches the process and calls start. start spawns one CopyLoop thread
 * per output stream, and join waits for both threads and then closes any transport-stream file
 * opened during extraction. main validates one file directly; with any other number of arguments
 * it queues the files in a Multi panel, whose worker thread runs them one after another, each in
 * its own tab.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.ExtractH264;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class ValidateH264 extends JPanel {
	/**
	 * t1 copies stdout and t2 copies stderr; both are null until start runs, so join must only be
	 * called after start.
	 */
	protected Thread t1, t2;
	
	protected CopyLoop errCopier;

	/**
	 * Only set when wtf extracts video from a file not ending in .h264; join closes it after both
	 * copy threads end.
	 */
	protected RandomAccessFile raf;

	ValidateH264() {
		super(new BorderLayout());
	}
	
	public void start(Process p, OutputStream ostr, OutputStream estr) {
		final JTextArea top = new JTextArea();
		final JTextArea bottom = new JTextArea();
		top.setEditable(false);
		bottom.setEditable(false);

		// Each stream gets its own thread, because reading one stream to its end first could stall
		// if the process fills the other pipe.
		t1 = new Thread(new CopyLoop(p.getInputStream(), top, ostr), "stdout");
		t1.start();

		// The stderr copier is kept so kablam can append a stack trace to the stderr pane.
		errCopier = new CopyLoop(p.getErrorStream(), bottom, estr);
		t2 = new Thread(errCopier, "stderr");
		t2.start();
		
		JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		sp.setTopComponent(new JScrollPane(top));
		sp.setBottomComponent(new JScrollPane(bottom));
		
		add(sp);
	}
	
	public void join() {
		try {
			t1.join();
			t2.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (null != raf)
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Before start has run there is no stderr pane, so the trace gets a pane of its own.
	 */
	public void kablam(Throwable t) {
		if (null == errCopier)
			add(new JScrollPane(new JTextArea(ExceptionPanel.stringStackTrace(t))));
		else
			errCopier.kablam(t);
	}

	public static void main(String[] argv) throws IOException {
		Component component;
		
		// Exactly one argument validates on the main thread before the frame is shown. Any other
		// count, zero included, goes to Multi, whose worker waits forever when given no files.
		if (1 == argv.length) {
			ValidateH264 v = new ValidateH264();
			v.wtf(new File(argv[0]));
			component = v;
		} else {
			Multi m = new Multi();
			for (String fname : argv)
				m.addFile(new File(fname));
			
			Thread t = new Thread(m, "multi loop");
			t.start();
			
			component = m;
		}
		
		final JFrame fr = new JFrame("validate H.264");
		fr.getContentPane().add(component);
		fr.pack();
		fr.setVisible(true);
	}
	
	private static String[] ldecodCommandArray(final String exe,
			final String h264Name) {
		// Decoded pictures are discarded to /dev/null; only what the process prints is kept.
		return new String[] {exe, "-i", h264Name, "-o", "/dev/null"};
	}

	private void wtf(File f) throws IOException {
		final String h264Name;
		final String basename;
		
		final String fname = f.getPath();
		// A name ending in .h264, in any case, is used as is. Anything else is parsed as a
		// transport stream, and its video is written to basename.h264, overwriting any existing
		// file.
		if (fname.toLowerCase().endsWith(".h264")) {
			basename = ExtractH264.basename(fname, "h264");
			h264Name = fname;
		} else {
			basename = ExtractH264.basename(fname);
			h264Name = basename + ".h264";
		
			raf = new RandomAccessFile(f, "r");
			final TransportPacketBag bag = new TransportPacketBag(
					new FileByteSequence(raf, f.getPath()));
			
			extractH264(bag, h264Name);
		}
		
		final String outLog = basename + ".log";
		final String errLog = basename + ".err";
	
		Process p;
		// If launching by bare name throws IOException, the same command is retried with a fixed
		// absolute path; a failure there propagates to the caller.
		try {
			final String[] cmdArray =  ldecodCommandArray("ldecod.exe", h264Name);
			p = Runtime.getRuntime().exec(cmdArray);
		} catch (IOException ex) {
			final String[] cmdArray =  ldecodCommandArray("/home/jdoe/vendor/JM/bin/ldecod.exe", h264Name);
			p = Runtime.getRuntime().exec(cmdArray);
		}
		
		// Logs go next to the input as basename.log and basename.err.
		start(p, new FileOutputStream(outLog), new FileOutputStream(errLog));
	}
	
	private void extractH264(final TransportPacketBag bag, final String ofname)
	throws IOException {
		ExtractH264 x = new ExtractH264(bag);
		FileOutputStream ostr = new FileOutputStream(ofname);
		
		// Every sequence the extractor yields is appended, in order, to one output file.
		while (x.hasNext())
			AbstractByteSequence.saveStreamTo(x.next(), ostr);
		
		ostr.close();
	}
	
	public static class Multi extends JPanel implements Runnable {
		/**
		 * Shared between addFile callers and the worker thread; every access holds its monitor.
		 */
		LinkedList<File> workQueue = new LinkedList<File>();
		JTabbedPane tabs = new JTabbedPane();

		public Multi() {
			super(new BorderLayout());
			add(tabs);
		}

		public void addFile(final File f) {
			synchronized (workQueue) {
				workQueue.add(f);
				// Wakes getWork at once rather than after its one-second poll.
				workQueue.notifyAll();
			}
		}

		public void run() {
			// Handles one file at a time: join blocks until both copy threads of the current
			// process finish, so the next tab starts only after that. Any exception during setup
			// or waiting is shown in that file's own tab through kablam.
			for (;;) {
				final File f = getWork();
				ValidateH264 v = new ValidateH264();
				
				try {
					tabs.addTab(f.getName(), v);
					v.wtf(f);
					v.join();
				} catch (final Exception e) {
					v.kablam(e);
				}
			}
		}

		private File getWork() {
			synchronized (workQueue) {
				while (workQueue.isEmpty()) {
					try {
						// The timed wait rechecks the queue at least once a second; an interrupt
						// is printed and waiting continues.
						workQueue.wait(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				return workQueue.removeFirst();
			}
		}

		public Dimension getPreferredSize() {
			final Dimension x = super.getPreferredSize();
			// Enforces a minimum of 600 by 400, so the frame packs to a usable size even before
			// any tab has content.
			return new Dimension(Math.max(x.width, 600), Math.max(x.height, 400));
		}
	}

	/**
	 * Copies one process stream both into a text area's document and, when ostr is non-null, into
	 * a file.
	 */
	public static class CopyLoop implements Runnable {
		private final InputStream istr;
		private OutputStream ostr;
		protected Document doc;

		public CopyLoop(final InputStream istr, JTextArea ta, OutputStream ostr) {
			this.istr = istr;
			this.ostr = ostr;
			
			doc = ta.getDocument();
		}
		
		public void run() {
			try {
				byte[] buf = new byte[64*1024];
				int n;
				// The loop ends when read returns -1 at end of stream, or 0; any exception is
				// appended to the text area as a stack trace.
				while (0 < (n = istr.read(buf))) {
					// Bytes are turned into text with the platform default charset.
					appendString(new String(buf, 0, n));
					maybeWriteFile(buf, n);
				}
			} catch (Exception e) {
				kablam(e);
			}
		}
		
		/**
		 * A null ostr means no file copy. After the first write error the file copy is dropped,
		 * but the pane keeps updating.
		 */
		private void maybeWriteFile(byte[] buf, int len) {
			if (null != this.ostr) {
				try {
					this.ostr.write(buf, 0, len);
				} catch (IOException e) {
					e.printStackTrace();
					this.ostr = null;
				}
			}
		}

		public void appendString(final String str) {
			try {
				doc.insertString(doc.getLength(), str, null);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
		}
		
		public void kablam(Throwable t) {
			appendString(ExceptionPanel.stringStackTrace(t));
		}
	}
}
