/*
 * Exercises the T-STD buffer tools: Go, RePCR and TSTDParametersScanner on the sample stream, plus
 * small in-memory cases for the buffer classes. Go's console output is captured with
 * AnalysisToolsTest.stdout, and its buffer logs are read from fixed /tmp files. RePCR rewrites a
 * temporary copy in place, which pcrBase then reads back. Windows are disposed after each test so
 * no frame carries over.
 */
package com.evtario.jmftoy.analysis.tstd;

import static com.evtario.jmftoy.analysis.AnalysisToolsTest.sample;
import static com.evtario.jmftoy.analysis.AnalysisToolsTest.stdout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;

/** The T-STD tools on the sample stream (MPEG-2 video on PID 481, stream id 0xE0). */
public class TstdToolsTest {
	/**
	 * Holds the copy that RePCR rewrites, so the classpath sample stays untouched.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void disposeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames())
				f.dispose();
		});
	}

	@Test(timeout = 60000)
	public void goLogsTransportAndMultiplexBuffers() throws Exception {
		// Go writes to fixed files; deleting them first makes the checks below depend on this run
		// alone.
		for (String b : new String[] { "/tmp/tb", "/tmp/mb", "/tmp/eb" }) new File(b).delete();
		String out = stdout(() -> { Go.main(new String[] { sample("mpeg2.ts") }); return null; });
		// (?s) lets the pattern span newlines; the whole output must be a single orphan count
		// followed only by whitespace.
		assertTrue(out, out.matches("(?s)\\d+ orphaned in MB\\s*"));
		// The transport buffer log starts at the first PCR base, 63207, the same value pcrBase
		// reads from packet 3 below.
		assertTrue(Files.readAllLines(new File("/tmp/tb").toPath()).get(0).startsWith("63207 0.0"));
		assertTrue(new File("/tmp/mb").length() > 0);
		// Go's stream id 0xEA is not in the sample (0xE0), so nothing reaches the elementary buffer
		assertTrue(new File("/tmp/eb").exists());
		assertEquals(0, new File("/tmp/eb").length());
	}

	@Test(timeout = 60000)
	public void goDrainsAccessUnitsOfItsStreamIntoTheElementaryBuffer() throws Exception {
		// 0x1E1 is PID 481, the video, paired with the sample's real stream id 0xE0, unlike the
		// stream id that main uses.
		Go x = new Go(0x1e1, 0xe0);
		String out = stdout(() -> { x.run(new TransportPacketList(null, new FileByteSequence(new RandomAccessFile(sample("mpeg2.ts"), "r"), "mpeg2.ts"))); return null; });
		assertTrue(out, out.contains("access unit 126000 removed {0 .. "));
		// mixerEB gathers the elementary buffer's events; more than 100 means many access units
		// were drained.
		assertTrue(x.mixerEB.events.size() > 100);
	}

	@Test(timeout = 60000)
	public void rePCRScalesAndShiftsEveryPCR() throws Exception {
		File f = tmp.newFile("repcr.ts");
		Files.copy(new File(sample("mpeg2.ts")).toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The arguments are the file, a scale of 2 and an offset of 900, so each PCR base b
		// becomes 2 × b + 900.
		RePCR.main(new String[] { f.getPath(), "2", "900" });
		byte[] ts = Files.readAllBytes(f.toPath());
		assertEquals(2 * 63207L + 900, pcrBase(ts, 3)); // packet 3 holds the first PCR
		// A later PCR, in packet 27, shows that every PCR is rewritten, not only the first.
		assertEquals(2 * 64831L + 900, pcrBase(ts, 27));
	}

	@Test(timeout = 60000)
	public void tstdParametersReportMBSnWithTheVBVDifferenceInBytes() throws Exception {
		StringWriter report = new StringWriter();
		ScanTransportPackets scanner = new ScanTransportPackets(new TransportPacketList(null, new FileByteSequence(new RandomAccessFile(sample("mpeg2.ts"), "r"), "mpeg2.ts")));
		scanner.addCallback(new TSTDParametersScanner(report));
		scanner.run();
		assertTrue(report.toString(), report.toString().contains("MBS_n = 210,704"));
	}

	@Test
	public void findFakePosPastASinglePayloadByteIsTheEndOfTheData() throws Exception {
		// A one-byte payload with no cut-outs: asking for position 5 runs past the data and must
		// end in EOFException.
		PESCutoutBuffer w = new PESCutoutBuffer(new ByteArraySequence(new byte[1]), new ArrayList<Long>());
		try {
			BufferLogAC3Audio.findFakePos(w, 5);
			fail();
		} catch (EOFException expected) {
		}
	}

	@Test
	public void mixerImpulseAtTheTimeOfAnImpulseGrowsItsStep() {
		Mixer m = new Mixer();
		m.addImpulse(0, 100);
		m.addImpulse(90000, 10);
		// A second impulse at time 0 joins the event already there instead of adding a third.
		m.addImpulse(0, -40);
		assertEquals(2, m.events.size());
	}

	@Test(timeout = 10000)
	public void unboundedPESRunsToTheStartCodeInALaterLoad() throws Exception {
		PESBuffer b = new PESBuffer(0xE0);
		// Both PES headers have PES_packet_length 0 in bytes 4 and 5. So the first packet's
		// payload, bytes 1 to 20, ends only at the start code in the second load.
		byte[][] loads = { { 0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 },
				{ 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, 0, 0 } };
		long filled = 0;
		for (byte[] load : loads) {
			b.loadD(0, 1000, load);
			// check is called until it returns null, summing the bytes of every fill or discard it
			// returns; 20 is exactly the payload between the two headers.
			for (PESBuffer.FillOrDiscard f; (f = b.check()) != null;) filled += f.bytes;
		}
		assertEquals(20, filled);
	}

	@Test
	public void headerBytesUseUpTheFrontOfTheTransportBufferDrain() throws Exception {
		VideoBufferTB tb = new VideoBufferTB();
		tb.drain(0, 1000, 1000);
		// The first 100 of the 1000 drained bytes are counted as headers, so the next drain
		// reports the remaining 900, starting at 9000.
		tb.drainHeadersDontCount(100, null);
		assertEquals(900, tb.drain().bytes);
		assertEquals(9000.0, tb.drain().startPCR, 0);
	}

	/** The 33-bit PCR base of packet n (27 MHz / 300), read straight from the bytes. */
	static long pcrBase(byte[] ts, int n) {
		// Offset 6 skips the 4-byte header, adaptation_field_length and the flags byte; packet n
		// must carry a PCR.
		int o = 188 * n + 6;
		long b = 0;
		for (int i = 0; i < 4; i++)
			b = (b << 8) | (ts[o + i] & 0xFF);
		// The 32 bits from four bytes, shifted left once, plus the top bit of the fifth byte, make
		// the 33-bit base; the rest of that byte is ignored.
		return (b << 1) | ((ts[o + 4] & 0x80) >> 7);
	}
}
