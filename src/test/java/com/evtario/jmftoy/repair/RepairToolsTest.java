/*
 * Runs each repair tool's main, or a static step of it, on a copy of a sample stream written to a
 * temporary folder, and checks the result against the raw bytes. The file's own helpers parse
 * 188-byte transport packets: PID, unit start, adaptation field, PSI sections and their CRC-32,
 * GOP time codes, PCR and PTS. So the checks don't depend on the project's decoders. Tools that
 * print are run inside stdout, and text shown in Swing frames is read back by title. Windows are
 * disposed after every test, and a tool that ends in System.exit runs in a child JVM.
 */
package com.evtario.jmftoy.repair;

import static org.junit.Assert.*;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FileCopyByteSequence;
import com.evtario.jmftoy.ManyTool;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder.ProgramElementDescriptor;
import com.evtario.jmftoy.scte35.PMTAddSCTE35;
import com.evtario.jmftoy.seeker.EditList;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Each repair tool run through its main on a copy of a sample stream (or of a copy carrying the
 * fault it repairs), with the repaired output checked byte by byte; then the rules they rest on.
 * The sample mpeg2.ts has PAT, PMT 480, MPEG-2 video 481, AC-3 482, MPEG audio 483 and NULLs.
 */
public class RepairToolsTest {
	/**
	 * Each test gets a fresh directory, so the .new and .old siblings the tools write land there
	 * too.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A tool left waiting on a dialog fails its test after 60 seconds instead of stalling the
	 * whole run.
	 */
	@Rule public Timeout timeout = new Timeout(60, TimeUnit.SECONDS);

	/**
	 * This lets lambdas throw checked exceptions, for stdout and for the list of refused calls.
	 */
	interface Job { void run() throws Exception; }

	/**
	 * Windows the tools opened are closed on the event thread after each test, so they don't stay
	 * open into later tests.
	 */
	@After public void disposeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	static byte[] sample(String name) throws Exception {
		// The resource is turned into a File, so the streams folder must be on the class path as
		// plain files.
		return Files.readAllBytes(new File(RepairToolsTest.class.getResource("/streams/" + name).toURI()).toPath());
	}
	/**
	 * An existing file of the same name is overwritten, which tests rely on when they write in.ts
	 * twice.
	 */
	File write(String as, byte[] d) throws Exception {
		File f = new File(tmp.getRoot(), as);
		Files.write(f.toPath(), d);
		return f;
	}
	File out(String as) { return new File(tmp.getRoot(), as); }
	static byte[] read(File f) throws Exception { return Files.readAllBytes(f.toPath()); }

	/**
	 * System.out is put back in finally, so a job that throws doesn't leave later output captured.
	 */
	static String stdout(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try { job.run(); } finally { System.setOut(old); }
		return bytes.toString();
	}

	static String windowText(String title) throws Exception {
		// The empty task drains the event queue, so text the tools posted to the event thread is
		// in place before it is read.
		SwingUtilities.invokeAndWait(() -> { });
		StringBuilder sb = new StringBuilder();
		for (Frame f : Frame.getFrames()) if (title.equals(f.getTitle())) collect(f, sb);
		return sb.toString();
	}
	static void collect(Container c, StringBuilder sb) {
		for (Component x : c.getComponents()) {
			// A JTextArea is itself a Container, so it is also walked; it holds no text areas, so
			// nothing is counted twice.
			if (x instanceof JTextArea) sb.append(((JTextArea) x).getText());
			if (x instanceof Container) collect((Container) x, sb);
		}
	}

	// ---- transport stream helpers, independent of the project's decoders ----
	static int packets(byte[] d) { return d.length / 188; }
	/**
	 * The PID is the low 5 bits of byte 1 followed by all of byte 2. For example, bytes 0x41 0xE0
	 * give (1 << 8) | 0xE0 = 480.
	 */
	static int pid(byte[] d, int n) { return ((d[n * 188 + 1] & 0x1f) << 8) | (d[n * 188 + 2] & 0xff); }
	static boolean pusi(byte[] d, int n) { return (d[n * 188 + 1] & 0x40) != 0; }
	static int payload(byte[] d, int n) {
		int o = n * 188;
		// The payload starts after the 4-byte header, plus the adaptation length byte and that
		// many bytes when flag 0x20 is set. An adaptation length of 7 puts the payload at offset
		// 12.
		return o + 4 + ((d[o + 3] & 0x20) != 0 ? 1 + (d[o + 4] & 0xff) : 0);
	}
	static int count(byte[] d, int pid) {
		int c = 0;
		for (int n = 0; n < packets(d); n++) if (pid(d, n) == pid) c++;
		return c;
	}
	/** Index of the k-th packet of pid that starts a payload unit. */
	static int nthStart(byte[] d, int pid, int k) {
		// k counts down only on unit-start packets of the PID, and -1 means there are fewer than k
		// + 1 of them.
		for (int n = 0; n < packets(d); n++) if (pid(d, n) == pid && pusi(d, n) && k-- == 0) return n;
		return -1;
	}
	/**
	 * The first payload byte of a unit-start packet is the pointer field, which gives how many
	 * bytes to skip before the section begins.
	 */
	static int section(byte[] d, int n) { int p = payload(d, n); return p + 1 + (d[p] & 0xff); }
	static int sectionLength(byte[] d, int s) { return ((d[s + 1] & 0xf) << 8) | (d[s + 2] & 0xff); }
	static int crc(byte[] d, int off, int len) {
		// This is CRC-32/MPEG-2: it starts with all ones, shifts MSB first and has no final XOR.
		// Run over a whole section, stored CRC included, it yields 0, which is how the other
		// checks test a CRC.
		int c = -1;
		for (int i = off; i < off + len; i++) {
			c ^= (d[i] & 0xff) << 24;
			for (int k = 0; k < 8; k++) c = c < 0 ? (c << 1) ^ 0x04C11DB7 : c << 1;
		}
		return c;
	}
	static void fixCRC(byte[] d, int s) {
		// section_length counts from byte 3 through the CRC, so the CRC starts 4 bytes before s +
		// 3 + length. A length of 23 puts it at s + 22.
		int end = s + 3 + sectionLength(d, s) - 4, c = crc(d, s, end - s);
		// The CRC is stored most significant byte first.
		for (int i = 0; i < 4; i++) d[end + i] = (byte) (c >>> (24 - 8 * i));
	}
	/** Elementary PIDs of the first PMT on pmtPid; its CRC must hold. */
	static List<Integer> pmtPids(byte[] d, int pmtPid) {
		// The whole first PMT section must sit in its first packet.
		int s = section(d, nthStart(d, pmtPid, 0)), len = sectionLength(d, s);
		assertEquals("PMT CRC", 0, crc(d, s, 3 + len));
		List<Integer> pids = new ArrayList<Integer>();
		// Entries start after the 12 fixed bytes and program_info_length, and each one takes 5
		// bytes plus its ES_info_length. The loop stops at the 4 CRC bytes.
		for (int j = s + 12 + (((d[s + 10] & 0xf) << 8) | (d[s + 11] & 0xff)); j < s + 3 + len - 4;
				j += 5 + (((d[j + 3] & 0xf) << 8) | (d[j + 4] & 0xff)))
			pids.add(((d[j + 1] & 0x1f) << 8) | (d[j + 2] & 0xff));
		return pids;
	}
	/** Offset of the 4 time-code bytes of the k-th GOP header. */
	static int gop(byte[] d, int k) {
		// The search runs over the raw file, so it finds only start codes whose four bytes lie
		// together. The bound keeps all four time-code bytes inside the array.
		for (int i = 0; i + 8 < d.length; i++)
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && (d[i + 3] & 0xff) == 0xB8 && k-- == 0) return i + 4;
		return -1;
	}
	static String timeCode(byte[] d, int at) {
		// Shifting the 32 bits right by 7 leaves 25 bits: drop flag, 5 hour bits, 6 minute bits, a
		// marker at bit 12, 6 second bits and 6 picture bits. The marker bit is skipped.
		int v = (int) (((d[at] & 0xffL) << 24 | (d[at + 1] & 0xff) << 16 | (d[at + 2] & 0xff) << 8 | (d[at + 3] & 0xff)) >>> 7);
		return ((v >> 19) & 31) + ":" + ((v >> 13) & 63) + ":" + ((v >> 6) & 63) + ":" + (v & 63);
	}
	static long pcrBase(byte[] d, int n) {
		int o = n * 188;
		// The 33-bit base starts at byte 6, after the header, the adaptation length byte and the
		// flags byte, and its last bit is the top bit of byte 10. The first byte is widened to
		// long so its shift by 25 keeps all 8 bits.
		return (d[o + 6] & 0xffL) << 25 | (d[o + 7] & 0xff) << 17 | (d[o + 8] & 0xff) << 9 | (d[o + 9] & 0xff) << 1 | (d[o + 10] & 0xff) >> 7;
	}
	static boolean hasPCR(byte[] d, int n) {
		int o = n * 188;
		// A PCR needs an adaptation field of nonzero length with PCR_flag 0x10 set.
		return (d[o + 3] & 0x20) != 0 && d[o + 4] != 0 && (d[o + 5] & 0x10) != 0;
	}
	static long pts(byte[] d, int p) {
		// p points at the 5 timestamp bytes. The 33 bits are split 3, 15 and 15 around marker
		// bits, which are dropped by the shifts.
		return ((d[p] >> 1) & 7L) << 30 | (d[p + 1] & 0xff) << 22 | ((d[p + 2] & 0xff) >> 1) << 15 | (d[p + 3] & 0xff) << 7 | (d[p + 4] & 0xff) >> 1;
	}
	/** The PES payload bytes (headers left out) of pid, in order. */
	static byte[] elementary(byte[] d, int pid) {
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (int n = 0; n < packets(d); n++) {
			if (pid(d, n) != pid) continue;
			// On a unit start the 9 fixed PES header bytes and PES_header_data_length are skipped;
			// the whole header must lie in that packet.
			int p = payload(d, n), skip = pusi(d, n) ? 9 + (d[p + 8] & 0xff) : 0;
			es.write(d, p + skip, 188 * (n + 1) - p - skip);
		}
		return es.toByteArray();
	}
	static byte[] payloads(byte[] d, int pid) {
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		// Unlike elementary, PES headers are kept here, so comparing two files by this checks a
		// PID's payload bytes left untouched.
		for (int n = 0; n < packets(d); n++) if (pid(d, n) == pid) es.write(d, payload(d, n), 188 * (n + 1) - payload(d, n));
		return es.toByteArray();
	}

	// ---- one test per job ----

	@Test public void crushAudioDropsMPEGAudioFromPMTAndNullsItsPackets() throws Exception {
		byte[] in = sample("mpeg2.ts");
		File o = out("crushed.ts");
		String text = stdout(() -> CrushAudio.main(new String[] { write("in.ts", in).getPath(), o.getPath() }));
		byte[] d = read(o);
		// The MPEG audio entry leaves the PMT, and each of its packets becomes a NULL packet, so
		// the length is unchanged.
		assertEquals(Arrays.asList(481, 482), pmtPids(d, 480));
		assertEquals(0, count(d, 483));
		assertEquals(count(in, 8191) + count(in, 483), count(d, 8191));
		assertEquals(in.length, d.length);
		assertTrue(text, text.contains("bytes ;"));

		// one file and no ManyTool history yet: the output chooser opens, and is cancelled here
		Preferences node = Preferences.userNodeForPackage(ManyTool.class);
		// The user's real history is saved here and put back in finally; null means there was none
		// to restore.
		String history = node.get("history", null);
		node.remove("history");
		// The Swing timer repeats every 300 ms on the event thread until it is stopped, so it also
		// catches a chooser that opens late. The cancel then shows up as an IllegalStateException.
		Timer cancel = new Timer(300, e -> { for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose(); });
		cancel.start();
		try {
			CrushAudio.main(new String[] { write("in.ts", in).getPath() });
			fail("no chooser");
		} catch (IllegalStateException cancelled) {
		} finally {
			cancel.stop();
			if (history != null) node.put("history", history);
		}
	}

	@Test public void crushDVBAudioRedundancyDropsTheDVBDuplicateEntry() throws Exception {
		byte[] in = sample("mpeg2.ts"), d = in.clone();
		// A second entry for the AC-3 PID: private data with "AC-3" registration and a DVB AC-3 descriptor.
		byte[] entry = { 0x06, (byte) 0xE1, (byte) 0xE2, (byte) 0xF0, 8, 5, 4, 'A', 'C', '-', '3', 0x6A, 0 };
		// For each PMT start, the 4 CRC bytes move up by the entry's length and the entry goes in
		// their place. The low byte of section_length grows by the same amount, and the CRC is
		// recomputed.
		for (int n = 0; n < packets(d); n++) {
			if (pid(d, n) != 480 || !pusi(d, n)) continue;
			int s = section(d, n), end = s + 3 + sectionLength(d, s) - 4;
			System.arraycopy(d, end, d, end + entry.length, 4);
			System.arraycopy(entry, 0, d, end, entry.length);
			d[s + 2] += entry.length;
			fixCRC(d, s);
		}
		assertEquals(Arrays.asList(481, 482, 483, 482), pmtPids(d, 480));
		File o = out("crushed.ts");
		CrushDVBAudioRedundancy.main(new String[] { write("dvb.ts", d).getPath(), o.getPath() });
		assertEquals(Arrays.asList(481, 482, 483), pmtPids(read(o), 480));
		// The output equals the untouched sample, so only the added entry went and the length and
		// CRC were put back.
		assertArrayEquals(in, read(o));
	}

	@Test public void crushingEndsWhenTheOutputCannotBeWritten() throws Exception {
		File f = write("in.ts", sample("mpeg2.ts"));
		// Only write(int) is overridden, and OutputStream's array writes go through it, so every
		// write fails.
		OutputStream full = new OutputStream() {
			public void write(int b) throws IOException { throw new IOException("disk full"); }
		};
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			CrushAudio.crushAudio(raf, full);
			fail("CrushAudio");
		} catch (IOException expected) { }
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			CrushDVBAudioRedundancy.crushAudio(raf, full);
			fail("CrushDVBAudioRedundancy");
		} catch (IOException expected) { }
	}

	@Test public void setGOPTimeCodesRewritesAWrongTimeCodeFromTheFrameCount() throws Exception {
		byte[] in = sample("mpeg2.ts"), d = in.clone();
		// The second GOP header carries 0:0:0:13 in the sample.
		int at = gop(d, 1);
		assertEquals("0:0:0:13", timeCode(in, at));
		d[at + 1] = (byte) ((d[at + 1] & 0xC0) | 0x08); // keep marker; time code becomes 0:0:5:0
		// 0x08 is the marker bit. 5 << 5 puts 5 in the three low seconds bits with the upper
		// picture bits zero, and clearing bit 7 of byte 3 zeroes the last picture bit.
		d[at + 2] = (byte) (5 << 5); d[at + 3] &= 0x7f;
		assertEquals("0:0:5:0", timeCode(d, at));
		File o = out("fixed.ts");
		SetGOPTimeCodes.main(new String[] { write("gop.ts", d).getPath(), o.getPath() });
		assertEquals("0:0:0:13", timeCode(read(o), at));
		// The tool rebuilds the time code from the pictures counted before the GOP, so the whole
		// file returns to the sample.
		assertArrayEquals(in, read(o));
	}

	@Test public void stripNullPacketsLeavesNoPID8191() throws Exception {
		byte[] in = sample("mpeg2.ts");
		File o = out("stripped.ts");
		StripNullPackets.main(new String[] { write("in.ts", in).getPath(), o.getPath() });
		byte[] d = read(o);
		assertEquals(0, count(d, 8191));
		// Only NULL packets go; the others keep their count.
		assertEquals(packets(in) - count(in, 8191), packets(d));
		assertEquals(count(in, 481), count(d, 481));
	}

	@Test public void unborkDigicipherRestoresReservedBitsOfPATAndPMT() throws Exception {
		byte[] in = sample("mpeg2.ts"), d = in.clone();
		for (int n = 0; n < packets(d); n++) {
			if ((pid(d, n) != 0 && pid(d, n) != 480) || !pusi(d, n)) continue;
			int s = section(d, n);
			// This clears the two reserved bits after the syntax and zero bits, and the two
			// reserved bits above version_number. The CRC is then fixed, so only reserved bits
			// differ from the sample.
			d[s + 1] &= ~0x30; d[s + 5] &= 0x3f;
			fixCRC(d, s);
		}
		File o = out("unborked.ts");
		// main ends with System.exit, so it runs in its own JVM (with the display, for its progress window).
		List<String> cmd = Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), UnborkDigicipher.class.getName(), write("borked.ts", d).getPath(), o.getPath());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Reading the merged output to its end keeps the child from blocking on a full pipe.
		p.getInputStream().readAllBytes();
		// waitFor returns false if the child is still running after 30 seconds.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertArrayEquals(in, read(o));
	}

	@Test public void deleteCorruptTrailingAudioPESNullsTheCutLastPES() throws Exception {
		byte[] in = Arrays.copyOf(sample("mpeg2.ts"), 1125 * 188); // cut inside the 483 PES started at packet 1116
		File f = write("cut.ts", in);
		DeleteCorruptTrailingAudioPES.main(new String[] { f.getPath() });
		byte[] d = read(f);
		assertEquals(in.length, d.length);
		// The 483 PES cut by the end of the file is blanked from its first packet on, which
		// becomes NULL.
		assertEquals(8191, pid(d, 1116));
		// Eight packets of PID 483 lie between packet 1116 and the cut, and all of them are
		// nulled.
		assertEquals(count(in, 483) - 8, count(d, 483));
		assertArrayEquals(payloads(in, 482), payloads(d, 482));
		assertTrue(windowText("Un-Bork PES length").contains("wrong length for trailing audio PES"));
	}

	@Test public void packetFractionerResplitsPayloadsFromItsWindow() throws Exception {
		byte[] in = sample("mpeg2.ts");
		File o = out("refractioned.ts");
		PacketFractioner.main(new String[] { write("in.ts", in).getPath(), o.getPath() });
		PacketFractioner.InputPanel panel = null;
		for (Frame f : Frame.getFrames())
			if ("packet fractioner".equals(f.getTitle())) panel = find(f, PacketFractioner.InputPanel.class);
		List<javax.swing.JTextField> fields = new ArrayList<javax.swing.JTextField>();
		for (Component c : panel.getComponents()) collectFields(c, fields);
		// The panel is filled as a user would: the packet indexes in the first field and a payload
		// size in the second. Then beginRefraction runs on the test thread.
		fields.get(0).setText("139 140");
		fields.get(1).setText("100");
		panel.beginRefraction();
		byte[] d = read(o);
		assertEquals(packets(in) + 1, packets(d));
		// Packet 139 now carries exactly 100 payload bytes: its payload runs from the returned
		// offset to the end of packet 139.
		assertEquals(100, 188 * 140 - payload(d, 139));
		assertEquals(482, pid(d, 140));
		assertArrayEquals(payloads(in, 482), payloads(d, 482));
		// The original packets from 141 on follow one place later, since the split added one
		// packet.
		assertArrayEquals(Arrays.copyOfRange(in, 141 * 188, in.length), Arrays.copyOfRange(d, 142 * 188, d.length));
	}
	@Test public void packetFractionerRefractionsTheFinalPacketOfTheFile() throws Exception {
		for (int extra : new int[] { 0, 100 }) {
			byte[] d = Arrays.copyOf(sample("mpeg2.ts"), 140 * 188 + extra); // packet 139 (PID 482) ends the packets
			FileByteSequence src = new FileByteSequence(new RandomAccessFile(write("end" + extra + ".ts", d), "r"), "end.ts");
			// Asking packet 139 for its full 184 bytes must reproduce the file, both with no tail
			// and with a 100-byte partial packet after it.
			ByteSequence out = PacketFractioner.refractionedBuffer(src, Arrays.asList(139), Arrays.asList(184));
			byte[] b = new byte[(int) out.getLength()];
			AbstractByteSequence.fullRead(out, b);
			assertArrayEquals("extra " + extra, d, b);
		}
	}
	static <T> T find(Container c, Class<T> cls) {
		for (Component x : c.getComponents()) {
			if (cls.isInstance(x)) return cls.cast(x);
			// The first match is returned, searching depth first in component order.
			if (x instanceof Container && find((Container) x, cls) != null) return find((Container) x, cls);
		}
		return null;
	}
	static void collectFields(Component c, List<javax.swing.JTextField> l) {
		if (c instanceof javax.swing.JTextField) l.add((javax.swing.JTextField) c);
		if (c instanceof Container) for (Component x : ((Container) c).getComponents()) collectFields(x, l);
	}

	@Test public void prependNULLsPutsNullPacketsInFrontAndKeepsTheOld() throws Exception {
		byte[] in = sample("mpeg2.ts");
		File f = write("in.ts", in);
		// main closes System.out, so it writes to a capture here.
		assertTrue(stdout(() -> PrependNULLs.main(new String[] { "3", f.getPath() })).contains("3 NULL packets prepended"));
		byte[] d = read(f);
		assertEquals(in.length + 3 * 188, d.length);
		// NULLPacket is compared whole, so the three prepended packets are exact copies of it.
		for (int n = 0; n < 3; n++) assertArrayEquals(PrependNULLs.NULLPacket, Arrays.copyOfRange(d, n * 188, n * 188 + 188));
		assertArrayEquals(in, Arrays.copyOfRange(d, 3 * 188, d.length));
		// The tool keeps the original next to the file as .old.
		assertArrayEquals(in, read(new File(f + ".old")));
	}

	@Test public void prependNULLsLeavesTheSelectedFilesAloneOnCancel() throws Exception {
		byte[] in = sample("mpeg2.ts");
		File f = write("in.ts", in);
		PrependNULLs.main(new String[0]);
		// The chooser is driven on the event thread. Selecting the file and then cancelling must
		// write nothing.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame fr : Frame.getFrames()) if ("prepend NULLs".equals(fr.getTitle())) {
				JFileChooser chooser = find(fr, JFileChooser.class);
				chooser.setSelectedFiles(new File[] { f });
				chooser.cancelSelection();
			}
		});
		assertArrayEquals(in, read(f));
	}

	@Test public void prependPATPMTPutsPATAndPMTFirst() throws Exception {
		byte[] in = Arrays.copyOfRange(sample("mpeg2.ts"), 3 * 188, 1200 * 188); // first PAT and PMT cut off
		File o = out("fixed.ts");
		PrependPATPMT.main(new String[] { write("cut.ts", in).getPath(), o.getPath() });
		byte[] d = read(o);
		// The output begins with PAT, then PMT, then the input, which stays unchanged.
		assertEquals(0, pid(d, 0));
		assertEquals(480, pid(d, 1));
		assertEquals(Arrays.asList(481, 482, 483), pmtPids(d, 480));
		assertArrayEquals(in, Arrays.copyOfRange(d, 2 * 188, d.length));
	}

	@Test public void renumberPIDRewritesThePIDInPlace() throws Exception {
		byte[] in = sample("mpeg2.ts");
		File f = write("in.ts", in);
		RenumberPID.main(new String[] { f.getPath(), "483", "999" });
		byte[] d = read(f);
		assertEquals(0, count(d, 483));
		// The PID is rewritten in the same file, with the same number of packets and the same
		// payloads.
		assertEquals(count(in, 483), count(d, 999));
		assertArrayEquals(payloads(in, 483), payloads(d, 999));
	}

	@Test public void repackAudioMergesPESIntoBlocksAndNullsFreedPackets() throws Exception {
		byte[] in = sample("mpeg2.ts");
		File f = write("in.ts", in);
		RepackAudio.main(new String[] { f.getPath(), "482", "5000" });
		byte[] d = read(f);
		assertEquals(in.length, d.length);
		// 9 PES of 2318 bytes: two runs of three merge; the last three never reach the block size.
		assertTrue(nthStart(d, 482, 4) > 0 && nthStart(d, 482, 5) < 0);
		int freed = count(in, 482) - count(d, 482);
		assertTrue(freed > 0);
		// Each freed packet becomes NULL, so the file keeps its length.
		assertEquals(count(in, 8191) + freed, count(d, 8191));
		assertArrayEquals(elementary(in, 482), elementary(d, 482));
		// The first merged PES declares the length it now has, and keeps the first PTS.
		int first = nthStart(d, 482, 0), p = payload(d, first), bytes = 0;
		for (int n = first; n < nthStart(d, 482, 1); n++) if (pid(d, n) == 482) bytes += 188 * (n + 1) - payload(d, n);
		assertTrue(bytes > 5000);
		// PES_packet_length counts everything after its own 6 bytes, summed over the merged PES's
		// payloads up to the next start.
		assertEquals(bytes - 6, ((d[p + 4] & 0xff) << 8) | (d[p + 5] & 0xff));
		assertEquals(pts(in, payload(in, nthStart(in, 482, 0)) + 9), pts(d, p + 9));
		// the continuity counters of PID 482 run on without a gap, to the last packet
		int cc = -1;
		for (int n = 0; n < d.length / 188; n++) {
			if (pid(d, n) != 482) continue;
			if (cc >= 0) assertEquals("packet " + n, (cc + 1) & 15, d[n * 188 + 3] & 15);
			cc = d[n * 188 + 3] & 15;
		}
	}

	@Test public void repackAudioGoesOnPastAPESThatFailsToDecode() throws Exception {
		byte[] in = sample("mpeg2.ts"), d = in.clone();
		// Byte 2 is the 0x01 of the 00 00 01 prefix.
		d[payload(d, nthStart(d, 482, 0)) + 2] = 0; // the first AC-3 PES loses its start code
		File f = write("bad0.ts", d);
		RepackAudio.main(new String[] { f.getPath(), "482", "5000" });
		assertTrue(count(read(f), 482) < count(d, 482));

		d = in.clone();
		d[payload(d, nthStart(d, 482, 3)) + 2] = 0; // a later one: the packets after it are still renumbered
		f = write("bad3.ts", d);
		RepackAudio.main(new String[] { f.getPath(), "482", "5000" });
		byte[] o = read(f);
		// Packets are still freed although one PES can't be decoded, and the check below shows the
		// counters stay unbroken after it.
		assertTrue(count(o, 482) < count(d, 482));
		int cc = -1;
		for (int n = 0; n < packets(o); n++) {
			if (pid(o, n) != 482) continue;
			if (cc >= 0) assertEquals("packet " + n, (cc + 1) & 15, o[n * 188 + 3] & 15);
			cc = o[n * 188 + 3] & 15;
		}
	}

	@Test public void setStreamIDRewritesTheVideoStreamID() throws Exception {
		byte[] in = sample("mpeg2.ts");
		File f = write("in.ts", in);
		stdout(() -> SetStreamID.main(new String[] { f.getPath(), "481", "224", "234" }));
		byte[] d = read(f);
		int rewritten = 0;
		for (int n = 0; n < packets(d); n++)
			if (pid(d, n) == 481 && pusi(d, n)) { assertEquals(0xEA, d[payload(d, n) + 3] & 0xff); rewritten++; }
		assertEquals(28, rewritten);
		assertArrayEquals(payloads(in, 482), payloads(d, 482));
	}

	@Test public void setVideoFieldZeroesEveryGOPTimeCode() throws Exception {
		byte[] in = sample("mpeg2.ts");
		File f = write("in.ts", in);
		String text = stdout(() -> SetVideoField.main(new String[] { f.getPath(), "GOPHeader.TimeCode=0" }));
		assertTrue(text, text.contains("setTimeCode(0)"));
		// The result goes to a .new file, and the input is left as it was.
		byte[] d = read(new File(f + ".new"));
		assertEquals(in.length, d.length);
		for (int k = 0; k < 2; k++) assertEquals("0:0:0:0", timeCode(d, gop(d, k)));
		assertArrayEquals(in, read(f));
	}

	/** main writes only to the fixed /var/tmp/debug.mpeg, so its steps run here with a private output. */
	@Test public void timeTweakRebasesPCRAndPTSToTheFirstPCR() throws Exception {
		// on PMTAddSCTE35's output, whose two cues on PID 484 get a new pts_adjustment and a CRC that holds
		File cued = write("cued.ts", sample("mpeg2.ts"));
		// The cue file is built from the sample, and insertTimelySCTE35 writes its result next to
		// cued.ts as .new.
		EditList edits = PMTAddSCTE35.editListFor(new TransportPacketBag(cued.getPath(), "r"));
		PMTAddSCTE35.addAvailsFromFile(edits, new StringReader("NULL,0:00:10,0:00:20,NULL"));
		PMTAddSCTE35.insertTimelySCTE35(cued.getPath(), edits.edits);
		byte[] in = read(new File(cued + ".new"));
		File o = out("tweaked.ts");
		// Changes made through this sequence go to o, and finishCopy must run after every packet
		// has been processed to complete that file.
		FileCopyByteSequence fbs = new FileCopyByteSequence(write("in.ts", in), o);
		TransportPacketBag bag = new TransportPacketBag(fbs);
		TimeTweak tt = new TimeTweak(bag);
		for (MPEGTransportPacketDecoder pkt : bag) tt.process(pkt);
		fbs.finishCopy();
		byte[] d = read(o);
		assertTrue(hasPCR(d, 3));
		long base = pcrBase(in, 3);
		// Packet 3 holds the first PCR, so its base becomes 0 and every later PCR moves down by
		// the same amount.
		assertEquals(0, pcrBase(d, 3));
		assertEquals(pcrBase(in, 27) - base, pcrBase(d, 27));
		int v = nthStart(d, 481, 0);
		assertEquals(pts(in, payload(in, v) + 9) - base, pts(d, payload(d, v) + 9));
		// The timestamps at payload + 9 and + 14, that is PTS and DTS, move down by the same PCR
		// base, since both count 90 kHz ticks.
		assertEquals(pts(in, payload(in, v) + 14) - base, pts(d, payload(d, v) + 14));
		for (int k = 0; k < 2; k++) {
			int s = section(d, nthStart(d, 484, k));
			assertEquals("cue " + k + " CRC", 0, crc(d, s, 3 + sectionLength(d, s)));
		}
	}

	@Test public void unBorkAdaptationSetsStuffingTo0xFF() throws Exception {
		byte[] in = sample("mpeg2.ts"), d = in.clone();
		int spoiled = 0;
		for (int n = 0; n < packets(d); n++) {
			int o = n * 188;
			// Only adaptation fields with none of the four low optional flags set are spoiled. In
			// those, the bytes after the flags, and after a 6-byte PCR when present, up to the
			// field's end at o + 5 + length are stuffing.
			if ((d[o + 3] & 0x20) == 0 || d[o + 4] == 0 || (d[o + 5] & 0x0f) != 0) continue;
			for (int i = o + 6 + ((d[o + 5] & 0x10) != 0 ? 6 : 0); i < o + 5 + (d[o + 4] & 0xff); i++, spoiled++) d[i] = 0;
		}
		assertTrue(spoiled > 1000);
		File o = out("fixed.ts");
		UnBorkAdaptation.main(new String[] { write("bork.ts", d).getPath(), o.getPath() });
		// The tool must set stuffing back to 0xFF, which brings back the sample exactly.
		assertArrayEquals(in, read(o));
	}

	@Test public void unBorkPESLengthCorrectsAWrongPESPacketLength() throws Exception {
		byte[] in = sample("mpeg2.ts"), d = in.clone();
		int p = payload(d, nthStart(d, 483, 1));
		// Byte 4 is the high byte of the length, so adding 1 adds 256.
		d[p + 4] += 1; // PES_packet_length 2696 becomes 2952
		File f = write("badlen.ts", d);
		UnBorkPESLength.main(new String[] { f.getPath() });
		assertArrayEquals(in, read(new File(f + ".new")));
		assertTrue(windowText("Un-Bork PES length").contains("repairing to 6+2696"));
	}

	@Test public void unpackVideoSpreadsTheFirstTwoSeconds() throws Exception {
		byte[] in = sample("mpeg2.ts");
		// The sample is under a second long; its PCRs are stretched threefold so the two seconds fit.
		long first = pcrBase(in, 3);
		for (int n = 0; n < packets(in); n++) {
			if (!hasPCR(in, n)) continue;
			// Each PCR base moves three times as far from the first one, and its 33 bits are
			// written back with the low 7 bits of byte 10 kept.
			long b = first + 3 * (pcrBase(in, n) - first);
			int o = n * 188;
			in[o + 6] = (byte) (b >> 25); in[o + 7] = (byte) (b >> 17); in[o + 8] = (byte) (b >> 9); in[o + 9] = (byte) (b >> 1);
			in[o + 10] = (byte) ((in[o + 10] & 0x7f) | (b & 1) << 7);
		}
		File o = out("unpacked.ts");
		stdout(() -> UnpackVideo.main(new String[] { write("slow.ts", in).getPath(), "300000", o.getPath() }));
		byte[] d = read(o);
		assertEquals(0, pid(d, 0));
		assertEquals(480, pid(d, 1));
		// The added packets hold no data from PIDs 481 to 483, whose counts stay the same.
		assertTrue(packets(d) > packets(in));
		for (int pid : new int[] { 481, 482, 483 }) assertEquals(count(in, pid), count(d, pid));
		int n = 0;
		while (!hasPCR(d, n)) n++;
		assertEquals(0, pcrBase(d, n));
	}

	// ---- the rules they rest on ----

	static ProgramElementDescriptor element(int type, int pid, int... descriptors) throws Exception {
		byte[] b = new byte[5 + descriptors.length];
		// The reserved bits are set as in a real PMT entry; ES_info_length is only the low byte,
		// so descriptors must stay under 256 bytes.
		b[0] = (byte) type; b[1] = (byte) (0xE0 | pid >> 8); b[2] = (byte) pid; b[3] = (byte) 0xF0; b[4] = (byte) descriptors.length;
		for (int i = 0; i < descriptors.length; i++) b[5 + i] = (byte) descriptors[i];
		return new ProgramElementDescriptor(new ByteArraySequence(b));
	}
	/**
	 * A registration descriptor: tag 5, length 4, format identifier AC-3.
	 */
	static final int[] AC3_REG = { 5, 4, 'A', 'C', '-', '3' };

	@Test public void crushRulesKeepTheFirstAC3AndDropOtherAudioOrDVBDuplicates() throws Exception {
		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		for (ProgramElementDescriptor e : new ProgramElementDescriptor[] { element(2, 481), element(0x81, 482, AC3_REG),
				element(3, 483), element(0x81, 484, 0x81, 3, 0x08, 0x1e, 0x0f), element(6, 482, 0x6A, 0), element(0x86, 500) })
			pmt.write(read(e));
		final List<String> seen = new ArrayList<String>();
		CrushAudio.ScanPMT scan = new CrushAudio.ScanPMT() {
			protected void noAC3Found() { seen.add("none"); }
			protected void firstAC3PID(ProgramElementDescriptor d) { seen.add("keep" + d.getElementaryPID()); }
			protected void unrecognizedPID(ProgramElementDescriptor d) { seen.add("other" + d.getElementaryPID()); }
			protected void videoPID(ProgramElementDescriptor d) { seen.add("video" + d.getElementaryPID()); }
			protected void extraneousAudioPID(ProgramElementDescriptor d) { seen.add("crush" + d.getElementaryPID()); }
		};
		scan.scanEntries(new ByteArraySequence(pmt.toByteArray()));
		// The second entry for 482 is skipped as a repeated PID.
		assertEquals(Arrays.asList("video481", "keep482", "crush483", "crush484", "other500"), seen);
		seen.clear();
		scan.scanEntries(new ByteArraySequence(read(element(3, 483))));
		// With no AC-3 entry, noAC3Found comes after the last entry is scanned.
		assertEquals(Arrays.asList("crush483", "none"), seen);

		CrushDVBAudioRedundancy.ScanPMTForCrushableAudio dvb = new CrushDVBAudioRedundancy.ScanPMTForCrushableAudio();
		int[] regAndDVB = Arrays.copyOf(AC3_REG, 8);
		regAndDVB[6] = 0x6A;
		// Only stream type 6 carrying both the registration and a 0x6A descriptor counts; either
		// one alone does not.
		assertTrue(dvb.isDVBAudioDescriptor(element(6, 482, regAndDVB)));
		assertFalse(dvb.isDVBAudioDescriptor(element(0x81, 482, AC3_REG)));
		assertFalse(dvb.isDVBAudioDescriptor(element(6, 482, 0x6A, 0)));
	}
	static byte[] read(ProgramElementDescriptor e) throws IOException {
		byte[] b = new byte[(int) e.buffer.getLength()];
		com.evtario.jmftoy.AbstractByteSequence.fullRead(e.buffer, b);
		return b;
	}

	@Test public void toolsSayWhenThereIsNothingToRepairAndWriteNothing() throws Exception {
		File h264 = write("h264.ts", sample("h264.ts")), mpeg2 = write("mpeg2.ts", sample("mpeg2.ts"));
		File o = out("none.ts");
		assertTrue(stdout(() -> CrushAudio.main(new String[] { h264.getPath(), o.getPath() })).contains("does not need crushing"));
		assertTrue(stdout(() -> CrushDVBAudioRedundancy.main(new String[] { mpeg2.getPath(), o.getPath() })).contains("does not need crushing"));
		File started = write("started.ts", Arrays.copyOfRange(sample("mpeg2.ts"), 188, 1200 * 188)); // begins with PAT, PMT
		PrependPATPMT.main(new String[] { started.getPath(), o.getPath() });
		// An input that already begins with PAT and PMT gives no output file at all.
		assertFalse(o.exists());
		// Clean audio PES ends and an absent stream id leave the file as it was.
		DeleteCorruptTrailingAudioPES.main(new String[] { mpeg2.getPath() });
		stdout(() -> SetStreamID.main(new String[] { mpeg2.getPath(), "481", "234", "224" }));
		assertArrayEquals(sample("mpeg2.ts"), read(mpeg2));
		assertTrue(windowText("Un-Bork PES length").contains("PID 483 appears to have a clean PES end"));
	}

	@Test public void wrongArgumentsAreRefused() throws Exception {
		Job[] jobs = {
				() -> RenumberPID.main(new String[] { "a", "1" }),
				() -> UnBorkAdaptation.main(new String[] { "a" }),
				() -> PrependPATPMT.main(new String[] { "a" }),
				() -> SetGOPTimeCodes.main(new String[] { "a", "b", "c" }),
				() -> SetVideoField.Replacement.parse("GOPHeaderTimeCode=0"),
				() -> SetVideoField.Replacement.parse("GOPHeader.TimeCode"), };
		for (Job job : jobs) {
			// Wrong argument counts give IllegalArgumentException, and a replacement without a dot
			// or an equals sign gives ParseException.
			try { job.run(); fail(); } catch (IllegalArgumentException | ParseException expected) { }
		}
		SetVideoField.Replacement r = SetVideoField.Replacement.parse("GOPHeader.TimeCode=12");
		// Parsing splits the text at the dot and the equals sign into class, field and value.
		assertEquals("GOPHeader/TimeCode/12", r.className + "/" + r.fieldName + "/" + r.value);
		File f = write("in.ts", sample("mpeg2.ts"));
		// Naming the input as the output is refused with an IOException.
		try { UnpackVideo.main(new String[] { f.getPath(), "300000", f.getPath() }); fail(); } catch (IOException expected) { }
		// An existing .new is not overwritten; the input stays as it was.
		Files.write(new File(f + ".new").toPath(), new byte[1]);
		stdout(() -> PrependNULLs.main(new String[] { "3", f.getPath() }));
		assertArrayEquals(sample("mpeg2.ts"), read(f));
	}

	@Test public void fractioningAndRepackingRules() throws Exception {
		// The list reads decimal, 0x hex, a leading 0 as octal (010 is 8) and null as a gap; an
		// empty string is refused.
		assertEquals(Arrays.asList(16, 16, null, 8), PacketFractioner.parseIntegerList("16 0x10 null 010"));
		try { PacketFractioner.parseIntegerList(""); fail(); } catch (NumberFormatException expected) { }
		byte[] in = sample("mpeg2.ts");
		// Packet 3 carries a PCR (8 adaptation bytes before stuffing); packet 139 has none.
		assertEquals(188 - 4 - 8, PacketFractioner.availablePayload(new MPEGTransportPacketDecoder(new ByteArraySequence(Arrays.copyOfRange(in, 3 * 188, 4 * 188)))));
		assertEquals(184, PacketFractioner.availablePayload(new MPEGTransportPacketDecoder(new ByteArraySequence(Arrays.copyOfRange(in, 139 * 188, 140 * 188)))));
		FileByteSequence src = new FileByteSequence(new RandomAccessFile(write("in.ts", in), "r"), "in.ts");
		try {
			PacketFractioner.refractionedBuffer(src, Arrays.asList(139, 3), Arrays.asList(100));
			fail();
		} catch (PacketFractioner.RefractionNotPossibleException e) {
			// The complaint quotes 482, the PID of packet 139, which packet 3 does not share.
			assertTrue(e.complaints.get(0).getMessage().contains("!=482"));
		}
		ByteArraySequence tgt = new ByteArraySequence(new byte[3]);
		// fullWrite stops at the end of the target and returns how many bytes it wrote.
		assertEquals(3, RepackAudio.fullWrite(tgt, 0, new byte[] { 1, 2, 3, 4, 5 }, 0, 5));
		assertArrayEquals(new byte[] { 1, 2, 3 }, tgt.buffer);
		// Without a PMT there is nothing to rebase against.
		byte[] nulls = new byte[188 * 10];
		for (int n = 0; n < 10; n++) System.arraycopy(PrependNULLs.NULLPacket, 0, nulls, n * 188, 188);
		try {
			// A stream with no PMT has no PCR PID to rebase against, and the constructor refuses
			// it.
			new TimeTweak(new TransportPacketBag(new FileByteSequence(new RandomAccessFile(write("nulls.ts", nulls), "r"), "nulls.ts")));
			fail();
		} catch (IllegalArgumentException expected) { }
	}
}
