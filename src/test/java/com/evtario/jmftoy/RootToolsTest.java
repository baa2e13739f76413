/*
 * Tests for the root-package tools, each run through its main on a sample transport stream. A
 * tool's report is caught in one of three ways: System.out is captured in process by stdout, a
 * tool that ends the JVM is run in a child JVM by subprocess, or the JTextArea of the window it
 * opens is read by windowText. Several tests first change a temporary copy of the sample with the
 * byte helpers so that a diagnostic or repair is triggered. The later tests build packets by hand
 * with packet and bytes to pin down the rules the tools rest on. disposeWindows runs after each
 * test, so a frame from one test cannot be read by a later one.
 */
package com.evtario.jmftoy;

import static org.junit.Assert.*;

import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.decoders.ac3.BSIDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.scte35.PMTAddSCTE35;
import com.evtario.jmftoy.seeker.EditList;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.media.Controller;
import javax.media.EndOfMediaEvent;
import javax.media.Player;
import javax.media.StartEvent;
import javax.media.StopByRequestEvent;
import javax.media.Time;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The tools of the root package, each run through its main on the sample streams, then the rules
 * they rest on.
 */
public class RootToolsTest {
	/**
	 * Each test gets a fresh directory that is deleted afterwards, so altered copies never touch
	 * the samples under /streams.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Applies to every test, so a tool that hangs fails its test instead of stalling the suite.
	 */
	@Rule public Timeout timeout = new Timeout(60, TimeUnit.SECONDS);

	/**
	 * Like Runnable but allowed to throw checked exceptions, so lambdas that call a tool's main
	 * can be passed to stdout.
	 */
	interface Job { void run() throws Exception; }

	/**
	 * Resolves the name against the test classpath; a missing resource makes getResource return
	 * null and toURI then throws NullPointerException, and the File(URI) constructor needs a plain
	 * file URI.
	 */
	static File sample(String name) throws Exception {
		return new File(RootToolsTest.class.getResource("/streams/" + name).toURI());
	}

	File copy(String name, String as) throws Exception {
		File f = new File(tmp.getRoot(), as);
		// Files.copy without options fails if the target exists, so each name may be used once per
		// test.
		Files.copy(sample(name).toPath(), f.toPath());
		return f;
	}

	/**
	 * Swaps System.out for an autoflushing stream into a buffer while the job runs and restores
	 * the old stream in finally, so a throwing tool cannot leave later tests printing into this
	 * buffer; the bytes are decoded with the platform charset.
	 */
	static String stdout(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			job.run();
		} finally {
			// Flushes before switching back so text written without a trailing newline still
			// reaches the buffer.
			System.out.flush();
			System.setOut(old);
		}
		return bytes.toString();
	}

	/** Runs a main that ends with System.exit in its own JVM. */
	String subprocess(Class<?> main, String... args) throws Exception {
		// Launches the java binary of the running JVM with the test classpath, headless so tools
		// that build windows need no display; the tool's arguments follow the class name.
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		File out = tmp.newFile();
		// Stderr is dropped and stdout goes to a temp file, so a chatty child cannot block on a
		// full pipe.
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).redirectOutput(out).start();
		// Kills the child after 30 seconds; the assertion comes before exitValue, which throws on
		// a process that is still running.
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		if (!ended) p.destroyForcibly();
		assertTrue(main.getSimpleName() + " did not end", ended);
		assertEquals(0, p.exitValue());
		return new String(Files.readAllBytes(out.toPath()));
	}

	/**
	 * Matches the title exactly and skips frames that are no longer displayable, because
	 * Frame.getFrames still lists disposed frames; returns null if no window or text area matches.
	 */
	static String windowText(String title) {
		for (Frame f : Frame.getFrames()) if (f.isDisplayable() && title.equals(f.getTitle())) return textOf(f);
		return null;
	}

	/**
	 * Depth-first search in component order that returns the first JTextArea's text; a nested
	 * container with no text area yields null and the search moves on to the next sibling.
	 */
	static String textOf(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextArea) return ((JTextArea) k).getText();
			if (k instanceof Container && textOf((Container) k) != null) return textOf((Container) k);
		}
		return null;
	}

	@After
	public void disposeWindows() {
		// Disposes every frame, including those opened by the tool under test, so windowText in
		// later tests sees only new windows.
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	// ---- byte surgery on copies of the sample --------------------------------------------------

	static int pid(byte[] d, int p) { return ((d[p + 1] & 0x1f) << 8) | (d[p + 2] & 0xff); }

	/** Offsets of the PES headers, starting in packets of the PID, whose PTS_DTS_flags are these. */
	static List<Integer> pesHeaders(byte[] d, int pid, int ptsDtsFlags) {
		List<Integer> rval = new ArrayList<Integer>();
		// Walks whole 188-byte packets and skips other PIDs and packets whose
		// payload_unit_start_indicator (0x40 of byte 1) is clear.
		for (int p = 0; p + 188 <= d.length; p += 188) {
			if (pid(d, p) != pid || (d[p + 1] & 0x40) == 0) continue;
			// Payload starts after the 4-byte header plus, when adaptation_field_control has 0x20
			// set, the length byte and that many bytes; an adaptation length of 7 puts the payload
			// at p + 12.
			int o = p + 4 + (((d[p + 3] & 0x20) != 0) ? 1 + (d[p + 4] & 0xff) : 0);
			// The top two bits of PES header byte 7 are PTS_DTS_flags: 2 means PTS only, 3 means
			// PTS and DTS.
			if ((d[o + 7] & 0xc0) == ptsDtsFlags << 6) rval.add(o);
		}
		return rval;
	}

	static long timeStamp(byte[] d, int o) {
		// Rebuilds the 33-bit stamp from 3 + 15 + 15 bits and drops the marker bits; only the
		// first term needs the long cast, because bit 32 is the only bit that overflows an int.
		return ((long) (d[o] & 0x0e) << 29) | ((d[o + 1] & 0xff) << 22) | ((d[o + 2] & 0xfe) << 14)
				| ((d[o + 3] & 0xff) << 7) | ((d[o + 4] & 0xff) >> 1);
	}

	static void setTimeStamp(byte[] d, int o, long v) {
		// Keeps the prefix and marker bits of byte 0 (mask 0xf1) and sets the markers in bytes 2
		// and 4; for 90000 bytes 1..4 become 0x00, 0x05, 0xBF, 0x21, which timeStamp reads back as
		// 65536 + 24448 + 16.
		d[o] = (byte) ((d[o] & 0xf1) | ((v >> 29) & 0x0e));
		d[o + 1] = (byte) (v >> 22); d[o + 2] = (byte) (((v >> 14) & 0xfe) | 1);
		d[o + 3] = (byte) (v >> 7); d[o + 4] = (byte) ((v << 1) | 1);
	}

	/** Clears progressive_sequence in every sequence extension, so RepairDTS takes the stream on. */
	static byte[] interlaced(File f) throws Exception {
		// Works on an in-memory copy and leaves the file untouched.
		byte[] d = Files.readAllBytes(f.toPath());
		// Finds the extension start code 00 00 01 B5 whose next byte has extension id 1 (a
		// sequence extension) and clears bit 0x08 of the byte after it, which is
		// progressive_sequence.
		for (int j = 0; j + 5 < d.length; j++)
			if (d[j] == 0 && d[j + 1] == 0 && d[j + 2] == 1 && d[j + 3] == (byte) 0xb5 && (d[j + 4] & 0xf0) == 0x10)
				d[j + 5] &= ~0x08;
		return d;
	}

	// ---- one test per job ----------------------------------------------------------------------

	@Test
	public void batchReportPrintsTheCompositeReportAndEnds() throws Exception {
		// BatchReport ends the JVM, so it runs in a child process.
		String out = subprocess(BatchReport.class, sample("mpeg2.ts").getPath());
		assertTrue(out, out.contains("PCR PID for program 1") && out.contains("stream ids : 224"));
		assertTrue(out.contains("interval between previous packet and picture header is not divisible by 4"));
		// the PMT's streams, each as it reports itself
		assertTrue(out.contains("  Stream type : 2 means 13818 video\n  Elementary PID : 481\n"));
		// Each program element must be printed as its own text, not as a default Object.toString.
		assertFalse(out.contains("ProgramElement@"));
	}

	@Test
	public void checkVODRandomAccessReportsEachGOPWithoutTheFlagOnce() throws Exception {
		File f = copy("mpeg2.ts", "norai.ts");
		byte[] d = Files.readAllBytes(f.toPath());
		// Clears random_access_indicator (0x40 of the flags byte) in every video packet whose
		// adaptation field is non-empty; a zero-length field has no flags byte to clear.
		for (int p = 0; p < d.length; p += 188)
			if (pid(d, p) == 481 && (d[p + 3] & 0x20) != 0 && d[p + 4] != 0) d[p + 5] &= ~0x40;
		Files.write(f.toPath(), d);
		String out = stdout(() -> CheckVODRandomAccess.main(new String[] {"-stdout", f.getPath()}));
		assertTrue(out, out.startsWith("packet #3 has GOP, but random_access_indicator=0.\n"
				+ "packet #577 has GOP, but random_access_indicator=0.\n"));
		// The third line is the throughput summary that follows the per-GOP complaints.
		assertTrue(out.split("\n")[2].endsWith("MB/sec"));
		out = stdout(() -> CheckVODRandomAccess.main(new String[] {"-stdout", sample("mpeg2.ts").getPath()}));
		// The untouched sample has no complaints, only the summary: 225,600 bytes is 1200 packets
		// of 188.
		assertTrue(out, out.matches("225,600 bytes [^\n]*MB/sec\n"));
	}

	@Test
	public void directorFindLeftOverVODErrorsCombinesItsChecks() throws Exception {
		String out = stdout(() -> DirectorFindLeftOverVODErrors.main(new String[] {"-stdout", sample("mpeg2.ts").getPath()}));
		// Byte 16750 lies in packet 89, since 89 * 188 = 16732.
		assertTrue(out, out.contains("P481s224: interval between previous packet and picture header is not divisible by 4: picture header #2 [394] at 16750 : pkt #89"));
		assertTrue(out.contains("P481s224: 28 picture headers"));
	}

	@Test
	public void findMotorolaLandmineWithACountGivesAVerdict() throws Exception {
		// The trailing 500 is a packet count; 500 * 188 gives the 94,000 bytes checked below.
		String out = stdout(() -> FindMotorolaLandmine.main(new String[] {"-stdout", sample("mpeg2.ts").getPath(), "500"}));
		assertTrue(out, out.startsWith(sample("mpeg2.ts").getPath() + " has quad byte alignment problems"));
		assertTrue(out.contains("94,000 bytes"));
	}

	@Test
	public void motorolaBombsReportsLandminesAndPictureCount() throws Exception {
		String out = stdout(() -> MotorolaBombs.main(new String[] {"-stdout", sample("mpeg2.ts").getPath()}));
		assertTrue(out, out.contains("picture header #26 [17] at 216970 : pkt #1154"));
		assertTrue(out.contains("P481s224: 28 picture headers"));
	}

	@Test
	public void countDialNormCountsTheAC3Frames() throws Exception {
		String out = stdout(() -> CountDialNorm.main(new String[] {sample("mpeg2.ts").getPath()}));
		assertTrue(out, out.contains("PID 482 stream 189\n27 instances of dialnorm = 31"));
	}

	@Test
	public void setDialNormRewritesTheCopyInPlace() throws Exception {
		File f = copy("mpeg2.ts", "dialnorm.ts");
		// Rewrites the copy in place, so the same file is then read back by CountDialNorm and
		// compared byte by byte with the sample.
		SetDialNorm.main(new String[] {f.getPath(), "12"});
		String out = stdout(() -> CountDialNorm.main(new String[] {f.getPath()}));
		assertTrue(out, out.contains("27 instances of dialnorm = 12"));
		byte[] a = Files.readAllBytes(sample("mpeg2.ts").toPath()), b = Files.readAllBytes(f.toPath());
		int changed = 0;
		for (int i = 0; i < a.length; i++) if (a[i] != b[i]) changed++;
		assertEquals(2 * 27, changed); // with acmod 1/0 dialnorm straddles bytes 6 and 7 of each sync frame
	}

	@Test
	public void dpiScannerDumpsTheCuesPMTAddSCTE35Wrote() throws Exception {
		File f = copy("mpeg2.ts", "cue.ts");
		// Builds an edit list from the copy, adds one avail from 10 s to 20 s, and has
		// insertTimelySCTE35 write the result to the copy's name plus .new.
		EditList edits = PMTAddSCTE35.editListFor(new TransportPacketBag(f.getPath(), "r"));
		PMTAddSCTE35.addAvailsFromFile(edits, new StringReader("NULL,0:00:10,0:00:20,NULL"));
		PMTAddSCTE35.insertTimelySCTE35(f.getPath(), edits.edits);
		String out = stdout(() -> DPIScanner.main(new String[] {f.getPath() + ".new"}));
		assertTrue(out, out.contains("MPEGTransportPacket pid: 484 payload sz = 184"));
		assertTrue(out.contains("splice_command_type: 0x5\nSpliceInsertCommand: splice_event_id: 1\n"));
		assertTrue(out.contains("SpliceInsertCommand: pts_time: 159033\nSpliceInsertCommand: auto_return: false\n"
				+ "SpliceInsertCommand: duration: 30030\n"));
		assertTrue(out.contains("SpliceInsertCommand: pts_time: 189063"));

		// an avail_descriptor, provider_avail_id 0x80000001, put in the first cue over its CRC and stuffing
		byte[] d = Files.readAllBytes(new File(f.getPath() + ".new").toPath());
		// Starts at the byte after a 4-byte header and a pointer_field, and steps by packet until
		// that packet's PID is 484, the cue PID; this assumes the cue packet has no adaptation
		// field and a zero pointer_field.
		int s = 5;
		while (pid(d, s - 5) != 484) s += 188;
		// Uses only the low byte of section_length, so the section must be shorter than 256 bytes;
		// the CRC is its last four bytes.
		int crcAt = s + 3 + (d[s + 2] & 0xff) - 4;
		// Writes descriptor tag 0, length 8, identifier CUEI and provider_avail_id 0x80000001 over
		// the old CRC and the stuffing after it.
		System.arraycopy(new byte[] {0, 8, 'C', 'U', 'E', 'I', (byte) 0x80, 0, 0, 1}, 0, d, crcAt, 10);
		// The byte just before the old CRC is taken as the low byte of descriptor_loop_length,
		// which becomes 10, the size of the new descriptor.
		d[crcAt - 1] = 10;
		// section_length grows by the same 10 bytes.
		d[s + 2] += 10;
		// Recomputes the CRC over the section from table_id through its new last four bytes, so
		// the decoder accepts the edited cue.
		ProgramMapTableDecoder.recalcCRC(new Subsequence(new ByteArraySequence(d), s, crcAt + 14 - s));
		// The edited cue is written back to the copy itself, not to the .new file.
		Files.write(f.toPath(), d);
		String avail = stdout(() -> DPIScanner.main(new String[] {f.getPath()}));
		assertTrue(avail, avail.contains("splice_descriptor: identifier: 0x43554549\nSpliceInfoSection: splice_descriptor: provider_avail_id: 2147483649\n"));

		// time_signal cues carry segmentation descriptors (tag 2)
		File g = copy("mpeg2.ts", "front.ts");
		// frontloadSCTE35 uses the sample edit list and writes its own .new file.
		PMTAddSCTE35.frontloadSCTE35(g.getPath(), PMTAddSCTE35.sampleEditList(g.getPath()).edits);
		String front = stdout(() -> DPIScanner.main(new String[] {g.getPath() + ".new"}));
		assertTrue(front, front.contains("SpliceInfoSection: splice_descriptor: descriptor_tag: 0x2\n"));
	}

	@Test
	public void detect32PulldownCountsRepeatedFields() throws Exception {
		String out = stdout(() -> Detect32Pulldown.main(new String[] {sample("mpeg2.ts").getPath()}));
		assertTrue(out, out.contains("PID 481 streamID 224 : repeat_first_field[0/28]"));
		assertTrue(out.contains("PID 481 streamID 224 : GOP.drop_frame_flag [0/2]"));
	}

	@Test
	public void detectSequenceEndFindsTheEndCode() throws Exception {
		File f = copy("mpeg2.ts", "end.ts");
		byte[] d = Files.readAllBytes(f.toPath());
		int last = 0;
		// Offset of the last video packet, whose continuity counter the appended packet must
		// follow.
		for (int p = 0; p < d.length; p += 188) if (pid(d, p) == 481) last = p;
		byte[] end = new byte[188];
		Arrays.fill(end, (byte) 0xff);
		// PID 481 with adaptation and payload (0x30), the counter one past the last video packet
		// mod 16, and an adaptation field of 179 bytes with no flags, so the payload is exactly
		// the last four bytes.
		byte[] head = {0x47, 0x01, (byte) 0xe1, (byte) (0x30 | ((d[last + 3] + 1) & 15)), (byte) 179, 0};
		System.arraycopy(head, 0, end, 0, head.length);
		// sequence_end_code at offset 184 of the appended packet, which is why its file offset is
		// d.length + 184.
		System.arraycopy(new byte[] {0, 0, 1, (byte) 0xb7}, 0, end, 184, 4);
		Files.write(f.toPath(), end, java.nio.file.StandardOpenOption.APPEND);
		// The result is shown in a window titled detect sequence end, not printed.
		DetectSequenceEnd.main(new String[] {f.getPath()});
		String text = windowText("detect sequence end");
		assertTrue(text, text.contains("PID 481 stream 224\nsequence end @" + (d.length + 184) + "\n"));
	}

	@Test
	public void listPictureStructureListsGOPsAndPictures() throws Exception {
		String out = stdout(() -> ListPictureStructure.main(new String[] {"-stdout", sample("mpeg2.ts").getPath()}));
		assertTrue(out, out.startsWith("\nGOP\nDTS=126000 I 0 /f intra_vlc_format=f\nDTS=129003 P 3 /f intra_vlc_format=f\nDTS=null B 1 /f"));
	}

	@Test
	public void vbvScanPrintsOneDelayPerPicture() throws Exception {
		String out = stdout(() -> VBVScan.main(new String[] {sample("mpeg2.ts").getPath()}));
		// A split limit of -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences, one per picture.
		assertEquals(28, out.split("481 224 65535\n", -1).length - 1);
	}

	@Test
	public void lastDTSPrintsTheLastStampsAndTheirSpread() throws Exception {
		String out = stdout(() -> LastDTS.main(new String[] {sample("mpeg2.ts").getPath()}));
		assertTrue(out, out.contains("stream 224: last DTS=201075 PTS=210084"));
		assertTrue(out.contains("stream 189: last PTS=197643"));
		// The spread of the last stamps on the 90 kHz clock, in seconds.
		assertTrue(out.contains("spread = " + (210084 - 188581) / 90000.0));
	}

	@Test
	public void getVideoStatsFindsThePictureSize() throws Exception {
		String out = stdout(() -> GetVideoStats.main(new String[] {sample("mpeg2.ts").getPath()}));
		assertEquals("video size : java.awt.Dimension[width=352,height=240]\n", out);
	}

	@Test
	public void extractH264WritesTheElementaryStreamNextToTheInput() throws Exception {
		// The uppercase .TS checks that the extension is stripped regardless of case when the
		// .h264 output is named.
		File f = copy("h264.ts", "clip.TS");
		ExtractH264.main(new String[] {f.getPath()});
		byte[] es = Files.readAllBytes(new File(tmp.getRoot(), "clip.h264").toPath());
		assertTrue(es.length > 50000);
		assertArrayEquals(new byte[] {0, 0, 0, 1, 9}, Arrays.copyOf(es, 5)); // access unit delimiter
	}

	@Test
	public void extractPIDKeepsWholePacketsOfOnePID() throws Exception {
		File out = new File(tmp.getRoot(), "482.ts");
		// ExtractPID ends the JVM, so it runs in a child process.
		subprocess(ExtractPID.class, sample("mpeg2.ts").getPath(), "482", out.getPath());
		byte[] in = Files.readAllBytes(sample("mpeg2.ts").toPath()), d = Files.readAllBytes(out.toPath());
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The expected output is every whole packet of PID 482, in order.
		for (int p = 0; p < in.length; p += 188) if (pid(in, p) == 482) expected.write(in, p, 188);
		assertArrayEquals(expected.toByteArray(), d);
	}

	@Test
	public void grepPIDByteSequence2CountsThePayloadBothWays() throws Exception {
		String out = stdout(() -> GrepPIDByteSequence2.main(new String[] {sample("mpeg2.ts").getPath(), "482"}));
		assertEquals(" length : 20862\n .getLength() = 20862\n", out);
	}

	@Test
	public void mappedFileByteSequenceTimesBothReaders() throws Exception {
		String out = stdout(() -> MappedFileByteSequence.main(new String[] {sample("mpeg2.ts").getPath()}));
		// Each pair of timings, one reading a byte at a time and one 188 at a time, must appear
		// three times.
		assertEquals(3, out.split("mapped/1 : \\d+ms elapsed\ncached/1 : \\d+ms elapsed\n", -1).length - 1);
		assertEquals(3, out.split("mapped/188 : \\d+ms elapsed\ncached/188 : \\d+ms elapsed\n", -1).length - 1);
	}

	@Test
	public void repairDTSRewritesTheVideoClockIntoTheCopy() throws Exception {
		// clean holds the interlaced reference, in the damaged input, out the tool's output.
		File clean = new File(tmp.getRoot(), "clean.ts"), in = new File(tmp.getRoot(), "in.ts"), out = new File(tmp.getRoot(), "out.ts");
		byte[] d = interlaced(sample("mpeg2.ts"));
		Files.write(clean.toPath(), d);
		// In a PES header with both stamps the PTS is at bytes 9..13 and the DTS at 14..18.
		int pes = pesHeaders(d, 481, 3).get(3); // a P picture: PTS and DTS
		assertEquals(147021, timeStamp(d, pes + 14));
		// Raises that DTS by 900 ticks, 10 ms at 90 kHz.
		setTimeStamp(d, pes + 14, 147921);
		Files.write(in.toPath(), d);
		String log = stdout(() -> RepairDTS.main(new String[] {in.getPath(), out.getPath()}));
		assertTrue(log, log.contains("repair 147921 to 147021"));
		assertArrayEquals(Files.readAllBytes(clean.toPath()), Files.readAllBytes(out.toPath()));
		// The input is left as it was; only out is written.
		assertArrayEquals(d, Files.readAllBytes(in.toPath()));
	}

	@Test
	public void lastDTSSpreadIgnoresAPIDWithoutTimeStamps() {
		LastDTS.Spread all = new LastDTS.Spread(), v = new LastDTS.Spread();
		v.check(new TimeStamp(90000));
		all.check(v);
		all.check(new LastDTS.Spread()); // a PID whose PES carry no PTS/DTS
		// A single stamp spans zero seconds, and the empty Spread must not widen that span.
		assertEquals(0, all.seconds(), 0);
	}

	@Test(timeout = 10000)
	public void timeProbeAddWorkDoesNotWaitForTheFileBeingReported() throws Exception {
		final CountDownLatch busy = new CountDownLatch(1), release = new CountDownLatch(1);
		// Overrides reportOneFile so the worker thread signals busy and then blocks until release
		// is counted down.
		TimeProbe.WorkQueue wq = new TimeProbe.WorkQueue("analyzer", new PrintWriter(new StringWriter())) {
			public void reportOneFile(File f) {
				busy.countDown();
				try { release.await(); } catch (InterruptedException e) { }
			}
		};
		// A daemon worker cannot keep the JVM alive if it stays blocked.
		wq.setDaemon(true);
		wq.start();
		wq.addWork(Arrays.asList(new File("a")));
		// From here the worker is inside reportOneFile for file a.
		busy.await();
		Thread adder = new Thread(() -> wq.addWork(Arrays.asList(new File("b"))));
		adder.start();
		// Waits up to two seconds; an adder still alive after that means addWork blocked on the
		// running report.
		adder.join(2000);
		boolean blocked = adder.isAlive();
		// Released before the assertion, so the worker is freed even when the test fails.
		release.countDown();
		assertFalse("addWork waited for the report", blocked);
	}

	@Test
	public void timeProbeReportsTheTimingOfAFile() throws Exception {
		StringWriter text = new StringWriter();
		// reportOneFile runs on the calling thread, so no worker thread is started here.
		new TimeProbe.WorkQueue("analyzer", new PrintWriter(text, true)).reportOneFile(sample("mpeg2.ts"));
		String out = text.toString();
		assertTrue(out, out.contains("first video DTS = 126000\n"));
		assertTrue(out.contains("first GOP timecode = _ 00:00:00:00\nfps = 29.97"));
		assertTrue(out.contains("not drop frame\n") && out.contains("bps transport rate\nPID 481 PTS : 129003 .. "));
	}

	// ---- rules the jobs rest on ----------------------------------------------------------------

	static byte[] packet(int pid, Boolean rai, int... payload) {
		// A 188-byte packet filled with 0xff with the payload placed at the very end; the PID goes
		// straight into bytes 1 and 2, so it must be below 0x2000, and
		// payload_unit_start_indicator stays clear.
		byte[] p = new byte[188];
		Arrays.fill(p, (byte) 0xff);
		p[0] = 0x47;
		p[1] = (byte) (pid >> 8);
		p[2] = (byte) pid;
		int start = 188 - payload.length;
		// null means payload only (0x10); otherwise an adaptation field is added (0x30) whose
		// flags byte holds only random_access_indicator.
		p[3] = (byte) (rai == null ? 0x10 : 0x30);
		if (rai != null) {
			// The adaptation length covers bytes 5 up to the payload start; a 4-byte payload
			// starts at 184, giving 179. This needs a payload of at most 182 bytes.
			p[4] = (byte) (start - 5);
			p[5] = (byte) (rai ? 0x40 : 0);
		}
		for (int i = 0; i < payload.length; i++) p[start + i] = (byte) payload[i];
		return p;
	}

	/**
	 * n bytes of 0xff that end with tail; bytes(6, 0, 0, 1) is ff ff ff 00 00 01.
	 */
	static int[] bytes(int n, int... tail) {
		int[] b = new int[n];
		Arrays.fill(b, 0xff);
		System.arraycopy(tail, 0, b, n - tail.length, tail.length);
		return b;
	}

	@Test
	public void randomAccessChecksChargeEachGOPToThePacketWhereItStarts() throws Exception {
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		ts.write(packet(481, null, bytes(184, 0, 0, 1)));             // #0 GOP start code split: no adaptation
		ts.write(packet(481, true, 0xb8, 0, 0, 0));                  // #1 ... whose id byte is here
		ts.write(packet(481, false, bytes(100, 0, 0, 1, 0xb8, 0)));  // #2 GOP, flag clear
		ts.write(packet(481, null, bytes(184)));                     // #3 nothing
		ts.write(packet(481, true, bytes(100, 0, 0, 1, 0xb8, 0)));   // #4 GOP, flag set
		ts.write(packet(482, false, bytes(100, 0, 0, 1, 0xb8, 0)));  // #5 other PID
		ts.write(packet(481, false, bytes(100, 0, 0, 1, 0xb3, 0)));  // #6 a sequence header is no GOP
		final List<String> said = new ArrayList<String>();
		// Records each complaint with the packet index it is charged to.
		CheckVODRandomAccess check = new CheckVODRandomAccess(481, new CheckVODRandomAccess.Complainer() {
			public void complainRandomAccessFalse(MPEGTransportPacket pkt) { said.add("flag clear #" + pkt.index); }
			public void complainNoAdaptation(MPEGTransportPacket pkt) { said.add("no adaptation #" + pkt.index); }
			public void exception(Exception e, MPEGTransportPacket pkt) { said.add(e + " #" + pkt.index); }
		});
		// Each packet is handed to the check in file order with a null second argument.
		for (Object o : new TransportPacketList(null, new ByteArraySequence(ts.toByteArray())))
			check.processTransportPacket((MPEGTransportPacket) o, null);
		// The GOP split over #0 and #1 is charged to #0, which has no adaptation field; #4 is
		// flagged, #5 is another PID and #6 holds no GOP, so none of them complain.
		assertEquals(Arrays.asList("no adaptation #0", "flag clear #2"), said);
	}

	@Test
	public void randomAccessChecksChargeAGOPAtThePayloadStartToItsOwnPacket() throws Exception {
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		ts.write(packet(481, false, bytes(100)));          // #0 flag clear, no GOP
		ts.write(packet(481, true, 0, 0, 1, 0xb8, 0));      // #1 GOP at the first payload byte, flag set
		final List<String> said = new ArrayList<String>();
		CheckVODRandomAccess check = new CheckVODRandomAccess(481, new CheckVODRandomAccess.Complainer() {
			public void complainRandomAccessFalse(MPEGTransportPacket pkt) { said.add("flag clear #" + pkt.index); }
			public void complainNoAdaptation(MPEGTransportPacket pkt) { said.add("no adaptation #" + pkt.index); }
			public void exception(Exception e, MPEGTransportPacket pkt) { said.add(e + " #" + pkt.index); }
		});
		for (Object o : new TransportPacketList(null, new ByteArraySequence(ts.toByteArray())))
			check.processTransportPacket((MPEGTransportPacket) o, null);
		// #0 has its flag clear but holds no GOP, and the GOP in #1 starts in #1, whose flag is
		// set.
		assertEquals(Arrays.asList(), said);
	}

	@Test
	public void quadByteAlignmentHoldsUntilAPictureHeaderIsOffByNonMultipleOf4() throws Exception {
		List packets = new TransportPacketList(null, new FileByteSequence(new java.io.RandomAccessFile(sample("mpeg2.ts"), "r"), "mpeg2.ts"));
		assertFalse(FindMotorolaLandmine.quadByteAlignmentProblem(packets.subList(0, 89))); // pictures at 625 and 11115
		assertTrue(FindMotorolaLandmine.quadByteAlignmentProblem(packets.subList(0, 90)));  // picture 16750, 394 bytes on
	}

	@Test
	public void dialnormIsTheFiveBitsAfterLfeonWhereverAcmodPutsThem() throws Exception {
		// Pairs of acmod and the bit offset of dialnorm within the 16-byte buffer.
		int[][] acmodAndOffset = {{1, 12}, {2, 14}, {7, 16}, {4, 14}, {3, 14}};
		for (int[] c : acmodAndOffset) {
			byte[] b = new byte[16];
			Arrays.fill(b, (byte) 0xff);
			// acmod is the top three bits of byte 1, that is bits 8..10; every other bit stays 1.
			b[1] = (byte) ((c[0] << 5) | 0x1f);
			BSIDecoder bsi = new BSIDecoder(new ByteArraySequence(b));
			assertEquals(31, bsi.getDialnorm());
			bsi.setDialnorm(0);
			// After setDialnorm(0) a bit may be 0 only if it is a zero bit of acmod or one of the
			// five dialnorm bits; acmod 1 is 001, so bits 8, 9 and 12..16 are 0.
			for (int bit = 0; bit < 128; bit++) {
				boolean set = (b[bit / 8] & (0x80 >> (bit % 8))) != 0;
				boolean acmodBit = bit >= 8 && bit < 11 && ((c[0] << (bit - 8)) & 4) == 0;
				assertEquals("acmod " + c[0] + " bit " + bit, !(acmodBit || (bit >= c[1] && bit < c[1] + 5)), set);
			}
			bsi.setDialnorm(27);
			assertEquals(27, bsi.getDialnorm());
			// Writing dialnorm must leave acmod as it was.
			assertEquals(c[0], bsi.getAcmod());
		}
	}

	@Test
	public void repairDTSRepairsBPictureAndAnchorPTSButLeavesProgressiveStreams() throws Exception {
		byte[] d = interlaced(sample("mpeg2.ts"));
		byte[] clean = d.clone();
		// The first PES with a PTS only and the second with PTS and DTS.
		int b = pesHeaders(d, 481, 2).get(0), p = pesHeaders(d, 481, 3).get(1); // a B picture: PTS only; a P
		// Moves the B picture's PTS 450 ticks, 5 ms, late.
		setTimeStamp(d, b + 9, timeStamp(d, b + 9) + 450);
		setTimeStamp(d, p + 9, timeStamp(d, p + 9) - 900); // the P's PTS is checked when the next anchor comes
		File f = new File(tmp.getRoot(), "bumped.ts");
		Files.write(f.toPath(), d);
		// repairDTS writes into the file it reads through this rw handle, so after close the file
		// must equal clean.
		java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "rw");
		String log = stdout(() -> RepairDTS.repairDTS(new FileByteSequence(raf, f.getPath())));
		raf.close();
		assertTrue(log, log.contains("PTS repair"));
		assertArrayEquals(clean, Files.readAllBytes(f.toPath()));

		// This copy does not go through interlaced, so it stays progressive; the offset p still
		// holds because interlaced changes bytes but not their positions.
		File progressive = copy("mpeg2.ts", "progressive.ts"), out = new File(tmp.getRoot(), "same.ts");
		byte[] q = Files.readAllBytes(progressive.toPath());
		// Moves the P picture's DTS 900 ticks late.
		setTimeStamp(q, p + 14, timeStamp(q, p + 14) + 900);
		Files.write(progressive.toPath(), q);
		RepairDTS.main(new String[] {progressive.getPath(), out.getPath()});
		// A progressive stream is copied unchanged, even with the altered DTS.
		assertArrayEquals(q, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void extractH264NamesItsOutputByStrippingTransportExtensions() {
		// Transport extensions are stripped from the end in any case and the path is kept; .m2t
		// and an extension followed by another one stay.
		assertEquals("/x/clip", ExtractH264.basename("/x/clip.TS"));
		assertEquals("clip", ExtractH264.basename("clip.mpeg"));
		assertEquals("clip", ExtractH264.basename("clip.Mpg"));
		assertEquals("clip.m2t", ExtractH264.basename("clip.m2t"));
		assertEquals("clip.ts.bak", ExtractH264.basename("clip.ts.bak"));
	}

	/** The player is stopped and started again within a second, while the time poller still waits: polling goes on. */
	@Test
	public void playWindowPollsAgainAfterAQuickStopAndStart() throws Exception {
		// Returns time 0 for getMediaTime, 0 for hashCode and "player" for toString, and null for
		// every other call; a call whose primitive result is unboxed from that null would throw
		// NullPointerException.
		Player player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Player.class },
				(proxy, m, args) -> m.getName().equals("getMediaTime") ? new Time(0.0)
						: m.getName().equals("hashCode") ? 0 : m.getName().equals("toString") ? "player" : null);
		PlayWindow w = new PlayWindow(player, null, new Dimension(1, 1));
		Time zero = new Time(0.0);
		w.controllerUpdate(new StartEvent(player, Controller.Prefetched, Controller.Started, Controller.Started, zero, zero));
		Thread.sleep(300);
		w.controllerUpdate(new StopByRequestEvent(player, Controller.Started, Controller.Prefetched, Controller.Prefetched, zero));
		// The restart follows the stop at once, while the first poller is still within its wait.
		w.controllerUpdate(new StartEvent(player, Controller.Prefetched, Controller.Started, Controller.Started, zero, zero));
		Thread.sleep(1500); // the old poller's wait is over
		// PlayWindow keeps its poller thread in field t.
		Thread poller = w.t;
		assertTrue("no time poller", poller != null && poller.isAlive());
		// End of media lets the poller finish, and join bounds the wait for it.
		w.controllerUpdate(new EndOfMediaEvent(player, Controller.Started, Controller.Prefetched, Controller.Prefetched, zero));
		poller.join(3000);
	}
}
