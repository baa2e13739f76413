package com.evtario.jmftoy.analysis.tstd;

import static com.evtario.jmftoy.analysis.AnalysisToolsTest.sample;
import static com.evtario.jmftoy.analysis.AnalysisToolsTest.stdout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.pi.TransportPacketList;

/** The T-STD tools on the sample stream (MPEG-2 video on PID 481, stream id 0xE0). */
public class TstdToolsTest {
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
		for (String b : new String[] { "/tmp/tb", "/tmp/mb", "/tmp/eb" }) new File(b).delete();
		String out = stdout(() -> { Go.main(new String[] { sample("mpeg2.ts") }); return null; });
		assertTrue(out, out.matches("(?s)\\d+ orphaned in MB\\s*"));
		assertTrue(Files.readAllLines(new File("/tmp/tb").toPath()).get(0).startsWith("63207 0.0"));
		assertTrue(new File("/tmp/mb").length() > 0);
		// Go's stream id 0xEA is not in the sample (0xE0), so nothing reaches the elementary buffer
		assertTrue(new File("/tmp/eb").exists());
		assertEquals(0, new File("/tmp/eb").length());
	}

	@Test(timeout = 60000)
	public void goDrainsAccessUnitsOfItsStreamIntoTheElementaryBuffer() throws Exception {
		Go x = new Go(0x1e1, 0xe0);
		String out = stdout(() -> { x.run(new TransportPacketList(null, new FileByteSequence(new RandomAccessFile(sample("mpeg2.ts"), "r"), "mpeg2.ts"))); return null; });
		assertTrue(out, out.contains("access unit 126000 removed {0 .. "));
		assertTrue(x.mixerEB.events.size() > 100);
	}

	@Test(timeout = 60000)
	public void rePCRScalesAndShiftsEveryPCR() throws Exception {
		File f = tmp.newFile("repcr.ts");
		Files.copy(new File(sample("mpeg2.ts")).toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		RePCR.main(new String[] { f.getPath(), "2", "900" });
		byte[] ts = Files.readAllBytes(f.toPath());
		assertEquals(2 * 63207L + 900, pcrBase(ts, 3)); // packet 3 holds the first PCR
		assertEquals(2 * 64831L + 900, pcrBase(ts, 27));
	}

	/** The 33-bit PCR base of packet n (27 MHz / 300), read straight from the bytes. */
	static long pcrBase(byte[] ts, int n) {
		int o = 188 * n + 6;
		long b = 0;
		for (int i = 0; i < 4; i++)
			b = (b << 8) | (ts[o + i] & 0xFF);
		return (b << 1) | ((ts[o + 4] & 0x80) >> 7);
	}
}
