/*
 * Runs three command-line tools through their main methods on a sample transport stream, capturing
 * what they print or inspecting the windows they open. Two of the tests patch a copy of the
 * stream's bytes in place to plant a single defect and then check that the tool reports it.
 * Helpers capture System.out, write temporary copies and search for byte patterns.
 */
package com.evtario.jmftoy;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The tools MultiTool lists that the first commit lacked: Spot0LengthAdaptations,
 * GOPTimecodeList and StampStoryboard, run through their own mains.
 */
public class LauncherToolsTest {
	static final String MPEG2 = "src/test/resources/streams/mpeg2.ts";

	interface Main {
		void run() throws Exception;
	}

	static String stdout(Main m) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream auto-flushes, and the finally block puts the real System.out back even if the
		// tool throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			m.run();
		} finally {
			System.setOut(saved);
		}
		// Decoded with the platform default charset.
		return bytes.toString();
	}

	static File copyWith(byte[] ts) throws Exception {
		File f = File.createTempFile("launcher", ".ts");
		// The copy is removed when the JVM exits, not when the test ends.
		f.deleteOnExit();
		Files.write(f.toPath(), ts);
		return f;
	}

	static int find(byte[] b, int from, int... pattern) {
		outer: for (int i = from; i + pattern.length <= b.length; i++) {
			// Bytes are masked with 0xff so that patterns such as 0xb8 compare as unsigned values.
			for (int k = 0; k < pattern.length; k++) if ((b[i + k] & 0xff) != pattern[k]) continue outer;
			return i;
		}
		return -1;
	}

	@Test
	public void spot0LengthAdaptationsReportsEachEmptyAdaptationField() throws Exception {
		byte[] ts = Files.readAllBytes(Paths.get(MPEG2));
		// the first null packet gets an adaptation field of length 0 before its payload
		int n = 0;
		while (((ts[n * 188 + 1] & 0x1f) << 8 | (ts[n * 188 + 2] & 0xff)) != 8191) n++;
		// Transport packets are 188 bytes long, and the loop above finds the first whose 13-bit
		// PID (the low 5 bits of byte 1, then byte 2) is 8191. This line sets both
		// adaptation_field_control bits (0x30) and keeps the rest of byte 3.
		ts[n * 188 + 3] = (byte) ((ts[n * 188 + 3] & 0xcf) | 0x30);
		// Byte 4 is now the adaptation_field_length, and 0 makes the field empty.
		ts[n * 188 + 4] = 0;
		final File f = copyWith(ts);
		String out = stdout(() -> Spot0LengthAdaptations.main(new String[] { "-stdout", f.getPath() }));
		// The report is expected to give the packet number n found above.
		assertTrue(out, out.contains("P8191: 0-length adaptation : pkt #" + n));
		assertTrue(out, out.contains("\n1 transport packets with a 0-length adaptation field"));
	}

	@Test
	public void gopTimecodeListListsTheTimeCodesAndReportsOneThatDoesNotFollow() throws Exception {
		final String good = stdout(() -> GOPTimecodeList.main(new String[] { "-stdout", MPEG2 }));
		assertTrue(good, good.contains("00:00:00:00"));
		assertFalse(good, good.contains("does not match"));

		// the second GOP's time code gets picture number 20
		byte[] ts = Files.readAllBytes(Paths.get(MPEG2));
		// The second search starts 4 bytes past the first group start code, so gop is the header
		// of the second group of pictures.
		int gop = find(ts, find(ts, 0, 0, 0, 1, 0xb8) + 4, 0, 0, 1, 0xb8);
		// After the 4-byte start code, the low 5 bits of byte 6 hold the top 5 bits of the picture
		// count: 20 >> 1 = 10.
		ts[gop + 6] = (byte) ((ts[gop + 6] & ~0x1f) | (20 >> 1));
		// Clearing the top bit of byte 7 sets the picture count's lowest bit to 0, which makes the
		// count 20.
		ts[gop + 7] = (byte) (ts[gop + 7] & 0x7f);
		final File f = copyWith(ts);
		String bad = stdout(() -> GOPTimecodeList.main(new String[] { "-stdout", f.getPath() }));
		assertTrue(bad, bad.contains("GOP timecode does not match frame count: 00:00:00:20"));
	}

	@Test
	public void stampStoryboardShowsOneStampPerIPicture() throws Exception {
		byte[] ts = Files.readAllBytes(Paths.get(MPEG2));
		int gops = 0;
		// Counts every occurrence of the group start code in the file.
		for (int i = find(ts, 0, 0, 0, 1, 0xb8); i >= 0; i = find(ts, i + 4, 0, 0, 1, 0xb8)) gops++;
		StampStoryboard.main(new String[] { MPEG2 });
		StampStoryboard.main(new String[] { "src/test/resources/streams/h264.ts" });
		// Lets Swing work that is already queued finish before the frames are inspected.
		SwingUtilities.invokeAndWait(() -> { });
		int stamps = -1;
		String none = null;
		for (Frame fr : Frame.getFrames()) {
			// Only the MPEG-2 window is counted; the other storyboard window, for the H.264 file,
			// should hold only text.
			if (fr.getTitle().equals("stamp storyboard: " + MPEG2)) stamps = countStamps(fr);
			else if (fr.getTitle().startsWith("stamp storyboard: ")) none = text(fr);
			// Each storyboard window is disposed, so the windows do not outlive the test.
			if (fr.getTitle().startsWith("stamp storyboard: ")) fr.dispose();
		}
		assertTrue(gops > 1);
		assertEquals(gops, stamps);
		assertTrue(none, none.contains("no MPEG-1/2 video in"));
	}

	static int countStamps(Container c) {
		int n = 0;
		for (Component child : c.getComponents()) {
			// A stamp is any JLabel with an icon, at any depth of nesting.
			if (child instanceof JLabel && ((JLabel) child).getIcon() != null) n++;
			if (child instanceof Container) n += countStamps((Container) child);
		}
		return n;
	}

	static String text(Container c) {
		StringBuilder s = new StringBuilder();
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel) s.append(((JLabel) child).getText()).append('\n');
			if (child instanceof Container) s.append(text((Container) child));
		}
		return s.toString();
	}
}
