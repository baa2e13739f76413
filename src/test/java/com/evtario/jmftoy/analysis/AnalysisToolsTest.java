/*
 * Runs each analysis tool's entry point on the bundled sample streams, or on bytes patched or
 * built in the test, and checks the text it produces. Tools that print are run through stdout,
 * which swaps System.out for an in-memory buffer. Tools that open windows are read back through
 * window, which polls the Swing frames with a given title and flattens their text components and
 * table rows with walk. assertHas names the missing needle and shows the whole text. After each
 * test every frame is disposed on the event thread, so the next test's lookup by title does not
 * find old windows.
 */
package com.evtario.jmftoy.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.MPEGCRC;
import com.evtario.jmftoy.PESIterator;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;

/**
 * One test per analysis tool: its main, as MultiTool or a user runs it, on the sample streams
 * (mpeg2.ts: MPEG-2 video 481, AC-3 482, MPEG audio 483, PMT 480; h264.ts; cc-200pkts.ts:
 * captions "HELLO WORLD"; ps-3s.mpg: program stream).
 */
public class AnalysisToolsTest {
	/**
	 * Each test gets a fresh folder that is removed afterwards; copy and the cut stream are
	 * written here, so a tool that rewrites a stream works on a copy rather than on the sample.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static String sample(String name) throws Exception {
		// Going through toURI turns escaped characters in the resource URL, such as %20 for a
		// space, into a plain file path. A missing resource makes getResource return null, and
		// this line then throws NullPointerException.
		return new File(AnalysisToolsTest.class.getResource("/streams/" + name).toURI()).getPath();
	}

	/** Runs c with System.out captured and returns what it printed. */
	public static String stdout(Callable<?> c) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Autoflush is on, so each println lands in b as it is written. The finally restores the
		// old stream even when c throws, so a failing tool does not leave later tests printing
		// into this buffer.
		System.setOut(new PrintStream(b, true));
		try {
			c.call();
		} finally {
			System.out.flush();
			System.setOut(old);
		}
		// Decoded with the platform default charset, which is the one the PrintStream used to
		// encode.
		return b.toString();
	}

	/**
	 * Flattens a component tree depth-first. A text component adds its whole text and a newline. A
	 * table adds each model row as cells, each followed by " | ", then a newline, so a row of 481
	 * and null reads "481 | null | ". Needles such as "analysis complete | 1" and "\n480 | "
	 * depend on this layout. Text components and tables are Containers too, so their children are
	 * walked as well.
	 */
	static void walk(Component c, StringBuilder sb) {
		if (c instanceof JTextComponent)
			sb.append(((JTextComponent) c).getText()).append('\n');
		if (c instanceof JTable) {
			TableModel m = ((JTable) c).getModel();
			for (int r = 0; r < m.getRowCount(); r++) {
				for (int k = 0; k < m.getColumnCount(); k++)
					sb.append(m.getValueAt(r, k)).append(" | ");
				sb.append('\n');
			}
		}
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				walk(k, sb);
	}

	/** Text of the windows titled title, once it contains needle (or after 20 s). */
	static String window(String title, String needle) throws Exception {
		// Each pass builds a new snapshot, so text holds only the latest state and never text left
		// over from an earlier pass.
		long end = System.currentTimeMillis() + 20000;
		String text;
		do {
			StringBuilder sb = new StringBuilder();
			// The walk runs on the event thread, where Swing components are meant to be read, and
			// the test thread waits for it to finish before it reads sb.
			SwingUtilities.invokeAndWait(() -> {
				// Frame.getFrames also returns disposed frames, and isDisplayable skips them. The
				// text of several frames with the same title is joined in one string.
				for (Frame f : Frame.getFrames())
					if (f.isDisplayable() && title.equals(f.getTitle()))
						walk(f, sb);
			});
			text = sb.toString();
			if (text.contains(needle))
				return text;
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		// On timeout the last snapshot is returned instead of failing, so the caller's assertion
		// message shows what the window held.
		return text;
	}

	static void assertHas(String text, String... needles) {
		for (String n : needles)
			assertTrue("missing <" + n + "> in:\n" + text, text.contains(n));
	}

	File copy(String name) throws Exception {
		File f = tmp.newFile(name);
		// tmp.newFile has already created an empty file with this name, so without
		// REPLACE_EXISTING Files.copy would throw FileAlreadyExistsException.
		Files.copy(new File(sample(name)).toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	@After
	public void disposeWindows() throws Exception {
		// The dispose runs on the event thread and the test waits for it, so every frame is gone
		// before the next test looks windows up by title.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames())
				f.dispose();
		});
	}

	/**
	 * Each test has a 60 s limit, so a tool that never ends fails its test instead of stalling the
	 * whole run; window itself gives up after 20 s.
	 */
	@Test(timeout = 60000)
	public void ac3BitrateReportsEveryAudioPid() throws Exception {
		AC3Bitrate.main(new String[] { sample("mpeg2.ts") });
		String w = window("audio bit rate analysis", "PMT PID 482");
		assertHas(w, "first AC3 bit rate: 192", "PID482 192Kbits/s", "PID483 128Kbits/s", "acmod 1");
	}

	@Test(timeout = 60000)
	public void ac3BitrateTakesTheFirstAc3PidThatDeliversAFrame() throws Exception {
		byte[] ts = Files.readAllBytes(new File(sample("mpeg2.ts")).toPath());
		for (int p = 0; p < ts.length; p += 188) {
			// Picks packets whose PID is 0x1E0 = 480, the PMT, with payload_unit_start set (0x41 =
			// 0x40 | 0x01). The cast is needed because Java bytes are signed and 0xE0 reads as
			// -32.
			if (ts[p + 1] != 0x41 || ts[p + 2] != (byte) 0xE0) continue;
			// every PMT also gives the video PID 481 an AC-3 registration descriptor (CRC redone); 481 never delivers a sync frame
			System.arraycopy(ts, p + 22, ts, p + 28, 188 - 28);
			System.arraycopy(new byte[] { 5, 4, 'A', 'C', '-', '3' }, 0, ts, p + 22, 6);
			// section_length grows by the six inserted bytes.
			ts[p + 7] += 6;
			// The first stream's ES_info_length is set to 6, the size of the descriptor: tag 5,
			// length 4, then four characters.
			ts[p + 21] = 6;
			MPEGCRC crc = new MPEGCRC();
			// The CRC covers the 39 bytes from table_id at p+5 through p+43 and is written right
			// after them at p+44, where the patched section now ends.
			crc.update(new ByteArraySequence(ts, p + 5, 39), 0, 39);
			System.arraycopy(crc.completion(), 0, ts, p + 44, 4);
		}
		// PID 481 is now listed first as AC-3 but never yields a sync frame, so a result of 192
		// shows the search moved on to PID 482.
		assertEquals(192, AC3Bitrate.getBitRate(new TransportPacketList(null, new ByteArraySequence(ts))));
	}

	@Test(timeout = 60000)
	public void basicAC3CharacteristicsTalliesSyncFrames() throws Exception {
		String out = stdout(() -> { BasicAC3Characteristics.main(new String[] { "-stdout", sample("mpeg2.ts") }); return null; });
		assertHas(out, "PID 482  stream 189", "fscod = 0 (48 kHz)", "bit rate = 192", "acmod = 1 (C)", "dialNorm = 31");
	}

	@Test(timeout = 60000)
	public void basicVideoCharacteristicsOfMpeg2() throws Exception {
		BasicVideoCharacteristics.main(new String[] { sample("mpeg2.ts") });
		String w = window("basic video characteristics", "captioning");
		assertHas(w, "raw size: 352x240", "aspect ratio information: 1", "GOP structure: IPBBPBBPBBPBB",
				"no closed captioning");
	}

	@Test(timeout = 60000)
	public void checkPTSDriftOnProgramStream() throws Exception {
		CheckPTSDrift.main(new String[] { sample("ps-3s.mpg") });
		// the video is progressive, which the tool reports as not yet analysed
		assertHas(window("DTS/PTS report", "NYI"), "DTS analysis for progressive sequence NYI");
	}

	@Test(timeout = 60000)
	public void dumpCCPrintsLine21Text() throws Exception {
		String out = stdout(() -> { DumpCC.main(new String[] { "-2", sample("cc-200pkts.ts") }); return null; });
		assertHas(out, "PID 256 ; stream 224", "HELLO WORLD");
	}

	@Test(timeout = 60000)
	public void findBadGOPFindsNoneInGoodStream() throws Exception {
		FindBadGOP.main(new String[] { sample("mpeg2.ts") });
		String w = window("bad GOP bits", "scan complete");
		// The window must hold exactly the completion line; any reported bad GOP would add text
		// and break the equality.
		assertEquals("scan complete", w.trim());
	}

	@Test(timeout = 60000)
	public void hasSplicingPointSaysLacks() throws Exception {
		String f = sample("mpeg2.ts");
		// trim drops the trailing line break, so the whole output must be this one line.
		assertEquals(f + " lacks splicing points", stdout(() -> { HasSplicingPoint.main(new String[] { f }); return null; }).trim());
	}

	@Test(timeout = 60000)
	public void hexDumpPESPayloadsOfAC3Pid() throws Exception {
		String out = stdout(() -> { HexDumpPESPayloads.main(new String[] { sample("mpeg2.ts"), "482" }); return null; });
		assertTrue(out, out.startsWith("0B 77 ")); // AC-3 sync word
		// A blank line, then the sync word again, shows that the next PES payload also starts on
		// an AC-3 frame.
		assertTrue(out.contains("\n\n0B 77 "));
	}

	@Test(timeout = 60000)
	public void latePTSScannerCompletes() throws Exception {
		String out = stdout(() -> { LatePTSScanner.main(new String[] { sample("mpeg2.ts") }); return null; });
		assertHas(out, "imperfection bytes : 0");
		// In walk's layout this is a row with "analysis complete" in one cell and 1 in the next.
		assertHas(window("late PTS scanner", "analysis complete"), "analysis complete | 1");
	}

	@Test(timeout = 60000)
	public void latePTSScannerWithoutTwoPcrsJudgesNothingAtTheEnd() throws Exception {
		// One packet, filled with 0xFF after its header. The PTS bytes 21 00 01 00 01 give PTS 0:
		// 0x21 is the prefix 0010, three zero top bits and a marker, and each 00 01 pair is
		// fifteen zero bits followed by a marker.
		byte[] ts = new byte[188];
		Arrays.fill(ts, (byte) 0xFF);
		byte[] head = { 0x47, 0x41, (byte) 0xE2, 0x10, 0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5, 0x21, 0, 1, 0, 1 };
		System.arraycopy(head, 0, ts, 0, head.length); // PID 482, a PES header with a PTS; PCR PID 481 is absent
		List<String> found = new ArrayList<>();
		// The sink adds each diagnostic's message to found.
		LatePTSScanner scanner = new LatePTSScanner(482, 481, d -> found.add(d.message));
		for (PacketInterpreter pkt : new TransportPacketList(null, new ByteArraySequence(ts)))
			scanner.processTransportPacket((MPEGTransportPacket) pkt, null);
		// This is called once after the last packet. With no PCR seen, it must add nothing.
		scanner.transportPostprocess();
		// Arrays.asList() is an empty list and List.equals compares elements, so any message fails
		// the check and appears in the failure text.
		assertEquals(Arrays.asList(), found);
	}

	@Test(timeout = 60000)
	public void ptsRateGivesJitterInSeconds() throws Exception {
		// Builds three PES packets at offsets 0, 1000 and 2000. PES_packet_length 0x03E2 = 994,
		// plus the six start-code and length bytes, spans exactly 1000 bytes.
		byte[] es = new byte[3000];
		long[] pts = { 0, 99000, 180000 };
		for (int i = 0; i < 3; i++) {
			long p = pts[i];
			// Splits the 33-bit PTS as MPEG-2 systems lays it out: bits 32..30 next to prefix
			// 0x21, then 8 bits, 7 bits plus a marker, 8 bits, and 7 bits plus a marker. For
			// example, 99000 = 0x182B8 gives 21 00 07 05 71.
			byte[] pes = { 0, 0, 1, (byte) 0xE0, 0x03, (byte) 0xE2, (byte) 0x80, (byte) 0x80, 5, (byte) (0x21 | ((p >> 29) & 0x0E)),
					(byte) (p >> 22), (byte) (((p >> 14) & 0xFE) | 1), (byte) (p >> 7), (byte) (((p << 1) & 0xFE) | 1) };
			System.arraycopy(pes, 0, es, 1000 * i, pes.length); // 1000-byte PES packets, the rest zero
		}
		PTSRate rate = new PTSRate();
		rate.analyze(new PESIterator(null, new ByteArraySequence(es)));
		StringWriter report = new StringWriter();
		// A line of 90 ticks per byte through these points is 3000 + 90·offset, which predicts
		// 3000, 93000 and 183000. The PTS values differ from it by −3000, +6000 and −3000, and
		// dividing by 90000 ticks a second gives the asserted range.
		rate.report(new PrintWriter(report, true));
		// 90 ticks a byte fit; the middle PTS is 6000 ticks (1/15 s) late, the others 3000 early
		assertHas(report.toString(), "jitter : -0.0667 .. 0.0333 seconds");
	}

	@Test(timeout = 60000)
	public void listLongestGOPsListsIdrInterval() throws Exception {
		String out = stdout(() -> { ListLongestGOPs.main(new String[] { sample("h264.ts") }); return null; });
		assertHas(out, "IDR DTS delta 90000", "I DTS delta 90000");
		// DTS to next, file offset, time code, DTS/90000, packet index, in both tables
		String w = window("stream id 224", "90000");
		// split with limit -1 keeps trailing empty strings, so the number of pieces minus one
		// counts every match, including one at the very end. The pipes are escaped because split
		// takes a regex; the row must appear once in each of the two tables.
		assertEquals(2, w.split("90000 \\| 125126 \\| missing \\| 1.4 \\| 665", -1).length - 1);
	}

	@Test(timeout = 60000)
	public void listNALSlicesListsFrameNumAndPoc() throws Exception {
		String out = stdout(() -> { ListNALSlices.main(new String[] { sample("h264.ts") }); return null; });
		// the P slice after the I slice weights its prediction (pred_weight_table); every picture of the cut is listed
		assertTrue(out, out.startsWith("pic_timing = null\nslice_header : 0\t0\npic_timing = null\nslice_header : 1\t6\n"));
		assertHas(out, "slice_header : 2\t2\n", "slice_header : 3\t4\n");
		// Counts occurrences by splitting; this works because text follows every slice_header, so
		// the last piece is never empty.
		assertEquals(46, out.split("slice_header").length - 1);
	}

	@Test(timeout = 60000)
	public void mgbGraphsEveryPid() throws Exception {
		// the event thread is held, so the scan runs before the graph's first resize builds its axes
		java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
		// Occupies the event thread until the latch opens. The finally opens it even if main
		// throws; otherwise the event thread would stay blocked and every later invokeAndWait,
		// including window and disposeWindows, would hang.
		javax.swing.SwingUtilities.invokeLater(() -> { try { hold.await(); } catch (InterruptedException e) { } });
		try {
			MGB.main(new String[] { sample("mpeg2.ts") });
		} finally {
			hold.countDown();
		}
		String w = window("MGB graph", "8191");
		for (String pid : Arrays.asList("0", "17", "480", "481", "482", "483", "8191"))
			assertHas(w, "\n" + pid + " | ");
	}

	@Test(timeout = 60000)
	public void mpegAudioBitrateOfPid483() throws Exception {
		String out = stdout(() -> { MPEGAudioBitrate.main(new String[] { sample("mpeg2.ts") }); return null; });
		assertHas(out, "bit rate: 128", "PMT PID 483 ; 48000Hz");
	}

	@Test(timeout = 60000)
	public void measureVideoBitRateSamples() throws Exception {
		String out = stdout(() -> { MeasureVideoBitRate.main(new String[] { sample("mpeg2.ts") }); return null; });
		assertHas(out, "rate[] = ", "max = ", "variable bit rate");
	}

	@Test(timeout = 60000)
	public void pidColorChooserShowsItsPids() throws Exception {
		PIDColorChooser.main(new String[0]);
		assertHas(window("PID color chooser", "8191"), "0 | null", "480 | null", "481 | null", "482 | null", "8191 | null");
	}

	@Test(timeout = 60000)
	public void pidRateHistogramCountsPacketsPerPid() throws Exception {
		String out = stdout(() -> { PIDRateHistogram.main(new String[] { "-stdout", sample("mpeg2.ts") }); return null; });
		assertHas(out, "1200\t2\t10\t10\t291\t695\t117\t75\n", "#\t17\t0\t480\t481\t8191\t482\t483\tPID");
	}

	@Test(timeout = 60000)
	public void ptsCatalogOfProgramStreamSkipsPadding() throws Exception {
		PTSCatalog.main(new String[] { sample("ps-3s.mpg") });
		String w = window("PTS catalog", "last");
		// 902 is the offset of stream 224's first PTS from that of base stream 192: 47101 + 902 =
		// 48003.
		assertHas(w, "224\t48003\t45000", "base stream 192;  first 47101", "stream 224;  first 48003 = 47101 + 902");
		// There must be no catalog line for stream 190, the padding stream the test name refers
		// to.
		assertFalse(w, w.contains("stream 190;"));
	}

	@Test(timeout = 60000)
	public void ptsCatalog2ListsPcrAndPts() throws Exception {
		String out = stdout(() -> { PTSCatalog2.main(new String[] { "-stdout", sample("mpeg2.ts") }); return null; });
		// Here PID 483 starts before base PID 481: 129003 − 902 = 128101.
		assertHas(out, "PCR\t63207\t3\n", "481\t129003\t3\n", "base PID 481;  first 129003", "PID 483;  first 128101 = 129003 - 902");
	}

	@Test(timeout = 60000)
	public void printPIDListsOffsets() throws Exception {
		String out = stdout(() -> { PrintPID.main(new String[] { "-stdout", sample("mpeg2.ts") }); return null; });
		// Each line is a byte offset, always a multiple of 188, and the packet's PID; packets 0 to
		// 3 carry PIDs 17, 0, 480 and 481.
		assertTrue(out, out.startsWith("0\t17\n188\t0\n376\t480\n564\t481\n"));
		// 225412 = 1199 × 188, the offset of packet 1199, so the listing reaches that packet.
		assertHas(out, "225412\t");
	}

	@Test(timeout = 60000)
	public void printVODProperties() throws Exception {
		String out = stdout(() -> { PrintVODProperties.main(new String[] { sample("mpeg2.ts") }); return null; });
		assertHas(out, "aspect_ratio = 1.466", "screen_format = OAR", "audio_type = Mono", "transport_rate = 2000000.0");
	}

	@Test(timeout = 60000)
	public void seiTimecodeListPrintsPocPerFrame() throws Exception {
		PrintStream oldErr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// System.err is captured separately and restored in the finally, so the plusOne check sees
		// only this tool's error output.
		System.setErr(new PrintStream(err, true));
		String out;
		try {
			out = stdout(() -> { SEITimecodeList.main(new String[] { sample("h264.ts") }); return null; });
		} finally {
			System.setErr(oldErr);
		}
		assertHas(out, "0.0\tI*\t", "2.0\tB*\t", "imperfection bytes : 0");
		// slices before the first pic_timing SEI have no time stamp to count on from
		assertFalse("plusOne traces on System.err", err.toString().contains("plusOne"));
	}

	@Test(timeout = 60000)
	public void setVideoBitRateRewritesSequenceHeaders() throws Exception {
		String f = copy("mpeg2.ts").getPath();
		// The first run reports the value already in the sequence headers, 262143, the largest
		// 18-bit bit_rate_value. The second run reports what the first one wrote: 3000000 / 400 =
		// 7500, since the field counts in units of 400 bit/s. Both runs rewrite the same copy, so
		// their order matters.
		assertHas(stdout(() -> { SetVideoBitRate.main(new String[] { f, "3000000" }); return null; }), "bit_rate_value = 262143");
		assertHas(stdout(() -> { SetVideoBitRate.main(new String[] { f, "3000000" }); return null; }), "bit_rate_value = 7500");
	}

	@Test(timeout = 60000)
	public void sliceDataDebugTracesFirstSlice() throws Exception {
		// The old log is deleted first so that the file read below comes from this run.
		new File("/tmp/log.html").delete();
		String out = stdout(() -> { SliceDataDebug.main(new String[0]); return null; });
		assertHas(out, "nalUnitType=7   @7", "nalUnitType=1   @63");
		String log = new String(Files.readAllBytes(new File("/tmp/log.html").toPath()));
		assertHas(log, "<td><pre>codIOffset = read_bits(9)</pre></td>\n<td>509</td>", "T9-25 : ctxIdxOffset =");
	}

	/** An x264 I slice (flagged interlaced, coded as a frame) at SliceQPy 23: its first mb_type bin starts in state 50, a row the LPS range table must hold. */
	@Test(timeout = 60000)
	public void sliceDataDebugDecodesMbTypeInAnyProbabilityState() throws Exception {
		new File("/tmp/log.html").delete();
		// debugParse is called directly on the raw H.264 bytes, without going through main.
		SliceDataDebug.debugParse(new ByteArraySequence(Files.readAllBytes(new File(sample("cabac-i-slice.h264")).toPath())));
		String log = new String(Files.readAllBytes(new File("/tmp/log.html").toPath()));
		assertHas(log, "<td><pre>  pStateIdx = 63 - preCtxState</pre></td>\n<td>50</td>", "mb_type == I_NxN");
		assertFalse(log, log.contains("ArrayIndexOutOfBoundsException"));
	}

	@Test(timeout = 60000)
	public void transportContinuityFindsRemovedPacket() throws Exception {
		File f = tmp.newFile("cut.ts");
		byte[] b = Files.readAllBytes(new File(sample("mpeg2.ts")).toPath());
		byte[] cut = new byte[b.length - 188];
		// Keeps packets 0 to 9, skips packet 10 and moves packet 11 onward down one slot, so the
		// result is one packet, 188 bytes, shorter.
		System.arraycopy(b, 0, cut, 0, 188 * 10);
		System.arraycopy(b, 188 * 11, cut, 188 * 10, b.length - 188 * 11); // packet 10 (PID 481) removed
		Files.write(f.toPath(), cut);
		String out = stdout(() -> { TransportContinuity.main(new String[] { "-stdout", f.getPath() }); return null; });
		// 1,880 = 10 × 188 is where old packet 11 now sits; PID 481's continuity counter jumps
		// from 6 to 8 across the removed packet.
		assertHas(out, "discontinuity in PID 481: @1,880 ; 8 != 6+1 : pkt #10");
		// There must be exactly one discontinuity, since the counters of every other PID still run
		// on.
		assertEquals(1, out.split("discontinuity").length - 1);
	}

	@Test(timeout = 60000)
	public void transportRateIsTwoMegabits() throws Exception {
		String out = stdout(() -> { TransportRate.main(new String[] { "-stdout", sample("mpeg2.ts") }); return null; });
		assertHas(out, "transport rate appears to be : 2000000.0", "2 Mbits/s");
	}

	@Test(timeout = 60000)
	public void vodTransportStreamReportsVodRules() throws Exception {
		String out = stdout(() -> { VODTransportStream.main(new String[] { "-stdout", sample("mpeg2.ts") }); return null; });
		// 104857200 = 262143 × 400, the sample's bit_rate_value read in units of 400 bit/s.
		assertHas(out, "First packet should be a PAT (PID 17!=0) : pkt #0", "PMT includes improper stream type 3 in PID 483",
				"Wrong AC3 bit rate: 192 != -1", "video bit rate should be 3.18Mbps or less, not 104857200");
		// the first video PES is checked too: its sequence header, and the first GOP's 13 pictures
		assertHas(out, "not 104857200 : pkt #3", "GOP should contain 15 pictures: not 13 before");
	}
}
