/*
 * Pulls the payloads of PES packets on the H.264 video PID out of an MPEG transport stream. From
 * main, it writes them back to back into a .h264 file and then runs an external decoder on that
 * file if the decoder executable exists. The constructor finds the PID by searching the bag and
 * wraps a PESIterator2 over it. manufactureForCache then draws from that iterator to supply each
 * next payload. The decoder's stdout and stderr are copied line by line into a text window by two
 * threads.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extract the raw H.264 stream in file.h264
 * from an MPEG transport stream. */

public class ExtractH264 extends CachingIterator<ByteSequence> {

	PESIterator2 base;

	public ExtractH264(Iterable<?> bag) {
		int pid = PictureHunter.findH264PID(bag, 1000000);
		// A PID below 1 means none was found, and construction fails.
		if (pid < 1) {
			throw new IllegalArgumentException("No H.264 PID in stream");
		}
		base = new PESIterator2(null, bag, pid);
	}
	
	@Override
	protected ByteSequence manufactureForCache() {
		// Items that are not PES packets are skipped. Null is returned once base runs out without
		// yielding another PES packet.
		while (base.hasNext()) {
			PacketInterpreter.Numbered pi
				= base.next();
			if (pi instanceof PESPacket) {
				PESPacket pes = (PESPacket) pi;
				return pes.getPayloadBuffer();
			}
		}
		return null;
	}

	/**
	 * Runs on a new thread so the caller returns at once. If the executable is missing, the thread
	 * ends without doing anything.
	 */
	public static void runLdeCode(final String inputFile) {
		Runnable r = new Runnable() {		
			public void run() {
				File exeFile = new File("C:/vendor/Xport/bin/ldecod.exe");

				if (!exeFile.exists()) return;
				
				PrintWriter pw = new PrintWriter(JTextAreaWritable.jigger("JVT Output"));

				// Slashes become backslashes for the Windows-style path given on the command line.
				String source = inputFile.replace("/", "\\");

				System.out.println("Executing cmd: " + exeFile.toString());
				Runtime rt = Runtime.getRuntime();
				final String[] cmdLine = { exeFile.toString(), "-i", source };
				Process process;
				try {
					process = rt.exec(cmdLine);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					return;
				}
				final InputStream
					istr = process.getInputStream(),
					estr = process.getErrorStream();
				// Each stream is drained by its own thread so neither pipe fills and stalls the
				// process. Both threads print to the same PrintWriter, so their lines may
				// interleave.
				StreamCopier isr = new StreamCopier(istr, pw);
				isr.start();
				StreamCopier esr = new StreamCopier(estr, pw);
				esr.start();
			}
		};
		new Thread(r).start();
	}


	private static final class StreamCopier extends Thread {
		private final InputStream str;
		private final PrintWriter pw;

		StreamCopier(InputStream _str, PrintWriter _pw) {
			str = _str;
			pw = _pw;
		}
		
		@Override
		public void run() {
			try {
				BufferedReader rd = new BufferedReader(
						new InputStreamReader(str));
				String line;
				while ((line = rd.readLine()) != null) {
					// Empty lines are dropped. A read error silently ends that copier.
					if (line.length() > 0) pw.println(line);
				}
			}
			catch (IOException ioe) {
			}
		}
	}
	
	public static void main(String argv[]) throws IOException {
		String fname = argv[0];
		TransportPacketBag bag = new TransportPacketBag(fname, "r");
		// For example, "clip.TS" becomes "clip.h264", while "clip.m2t" keeps its extension and
		// becomes "clip.m2t.h264".
		String newFname = basename(fname) + ".h264";
		ExtractH264 x = new ExtractH264(bag);
		FileOutputStream ostr = new FileOutputStream(newFname);
		while (x.hasNext()) {
			 AbstractByteSequence.saveStreamTo(x.next(), ostr);
		}
		ostr.close();
		ExtractH264.runLdeCode(newFname);
	}

	 public static String basename(String fname) {
		  return basename(fname, "(mpe?g|ts)");
	 }

	 /** get base-name if string ends in extension */
	 public static String basename(String fname, String suffix) {
		  // The suffix is spliced into the regex unescaped, so it is regex syntax. With
		  // "(mpe?g|ts)", ".mpg", ".mpeg" and ".ts" match at the end in any case, so "a.b.MPEG"
		  // gives "a.b".
		  Pattern p = Pattern.compile("\\." + suffix + "$", Pattern.CASE_INSENSITIVE);
		  Matcher m = p.matcher(fname);
		  if (m.find()) return fname.substring(0, m.start());
		  return fname;
	 }

}
