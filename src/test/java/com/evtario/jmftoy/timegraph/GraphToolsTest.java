/*
 * Runs the graph tools' main methods on sample streams and captures, then finds their visible
 * frames by title and inspects the models and canvases behind them. The tools fill their data on
 * other threads, so the tests poll with bounded sleep loops before asserting. The helpers all and
 * find walk the AWT component tree, and disposeFrames closes every frame after each test so a
 * later lookup cannot match a window left over from an earlier one. The last two tests need no
 * window: one drives the PCR time mapper over a packet list directly, and the other feeds PTS
 * values straight into a TimeCanvas.
 */
package com.evtario.jmftoy.timegraph;

import static org.junit.Assert.*;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.streamer.TransportMultiplexer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The graph jobs (timegraph.Main, GraphBitRateWindow, GraphBufferLevels, PcapJitter,
 * VideoBitRate), then the time mapper they rest on.
 */
public class GraphToolsTest {
	/**
	 * Relative path, resolved against the working directory, so the tests must run from the
	 * project root.
	 */
	static final String STREAMS = "src/test/resources/streams/";

	@After
	public void disposeFrames() {
		// Disposes hidden frames too, since Frame.getFrames returns every frame the application
		// created.
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	/**
	 * Depth-first walk. A matching Container is both added and descended into. The same list is
	 * returned so callers can chain get or isEmpty.
	 */
	static <T> List<T> all(Container c, Class<T> k, List<T> into) {
		for (Component x : c.getComponents()) {
			if (k.isInstance(x)) into.add(k.cast(x));
			if (x instanceof Container) all((Container) x, k, into);
		}
		return into;
	}

	/**
	 * Only visible frames with an exactly equal title count, and the first match wins. If that
	 * frame holds no component of type k, get(0) throws IndexOutOfBoundsException rather than
	 * AssertionError.
	 */
	static <T> T find(String title, Class<T> k) {
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f.getTitle().equals(title)) return all(f, k, new ArrayList<>()).get(0);
		throw new AssertionError("no window " + title);
	}

	/**
	 * Polls up to 150 times at 100 ms, about 15 s, then tests the condition once more so a timeout
	 * fails with the message what.
	 */
	static void await(String what, BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 150 && !cond.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(what, cond.getAsBoolean());
	}

	@Test(timeout = 30000)
	public void timeGraphCollectsPCRPTSAndDTSPerPID() throws Exception {
		Main.main(new String[] { STREAMS + "mpeg2.ts" });
		TimeCanvas c = find("time graph", Main.class).graph.canvas;
		// Waits until the first program's maxX passes 1100 so enough of the stream has been
		// scanned for the counts below.
		await("scan", () -> !c.programs.isEmpty() && c.programs.get(0).maxX > 1100);
		assertEquals(1, c.programs.size());
		TimeCanvas.Program p = c.programs.get(0);
		assertEquals(1, p.programNumber);
		// The program must also be reachable through its PCR PID, 481.
		assertSame(p, c.PCRPIDToProgram.get(481));
		assertTrue(p.PCRs.size() > 10);
		assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(481, 482, 483)), p.PTSs.keySet());
		for (int pid : p.PTSs.keySet()) assertFalse("PTS of " + pid, p.PTSs.get(pid).isEmpty());
		// every video PES with a DTS, including those read before the window could be painted
		byte[] ts = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(STREAMS + "mpeg2.ts"));
		int withDTS = 0;
		// Assumes the file is whole 188-byte packets starting at offset 0.
		for (int o = 0; o < ts.length; o += 188) {
			// The PID is the low 5 bits of byte 1 followed by byte 2. Bit 0x40 of byte 1 is
			// payload_unit_start_indicator, so only packets that begin a PES on PID 481 are kept.
			if ((((ts[o + 1] & 0x1f) << 8) | (ts[o + 2] & 0xff)) != 481 || (ts[o + 1] & 0x40) == 0) continue;
			// If adaptation_field_control has bit 0x20 set, the PES starts after the length byte
			// plus that many bytes. For example, length 7 gives pes = o + 12.
			int pes = o + 4 + ((ts[o + 3] & 0x20) != 0 ? 1 + (ts[o + 4] & 0xff) : 0);
			// Byte 7 of the PES header carries PTS_DTS_flags, and 0xc0 means both a PTS and a DTS
			// are present.
			if ((ts[pes + 7] & 0xc0) == 0xc0) withDTS++;
		}
		final int expected = withDTS;
		assertTrue(expected > 0);
		// Waits for at least the expected count, then demands equality, so duplicates fail as well
		// as gaps.
		await("DTS", () -> p.DTSs.get(481).size() >= expected);
		assertEquals(expected, p.DTSs.get(481).size());
		// PCRs rise with the packet index
		for (int i = 1; i < p.PCRs.size(); i++)
			assertTrue(p.PCRs.get(i).time.getBase().gt(p.PCRs.get(i - 1).time.getBase()));
		// the first PCR is placed at the row where the time axis labels its time
		await("laid out", () -> c.core != null);
		// Holds the canvas monitor so core and timeAxis are read as one consistent layout.
		synchronized (c) {
			long first = p.PCRs.get(0).time.getBase().asLong();
			int row = c.timeAxis.toScreenY(first, c.timeAxis.deltaY(), c.core.height, 0);
			// The tolerance is the time one screen row spans, plus one.
			assertEquals(first, c.screenToY(row).asLong(), c.timeAxis.deltaY() / c.core.height + 1);
		}
	}

	static DoubleVsTimeStamp_GraphModel model(String title) {
		return (DoubleVsTimeStamp_GraphModel) find(title, GenericGraph.class).data.get(0);
	}

	/**
	 * Samples count every 300 ms until it is nonzero and equal to the previous sample, or 100
	 * rounds pass. It never asserts, so callers check count themselves.
	 */
	static void awaitStable(DoubleVsTimeStamp_GraphModel m) throws InterruptedException {
		int last = -1;
		for (int i = 0; i < 100 && (m.count() == 0 || m.count() != last); i++) {
			last = m.count();
			Thread.sleep(300);
		}
	}

	@Test(timeout = 40000)
	public void graphBitRateWindowPlotsTheRateOverA2point4SecondWindow() throws Exception {
		GraphBitRateWindow.main(new String[] { STREAMS + "ps-3s.mpg" });
		DoubleVsTimeStamp_GraphModel m = model("graph bit rate - window");
		awaitStable(m);
		assertTrue(m.count() > 0);
		// 40 kb/s video and 32 kb/s audio, with program stream padding
		for (int i = 0; i < m.count(); i++) assertTrue("" + m.ya[i], m.ya[i] > 20000 && m.ya[i] < 1000000);
	}

	@Test(timeout = 40000)
	public void genericGraphShorterThanItsXAxisStillBuildsACore() throws Exception {
		GraphBitRateWindow.main(new String[] { STREAMS + "ps-3s.mpg" });
		GenericGraph<?, ?, ?, ?, ?, ?> g = find("graph bit rate - window", GenericGraph.class);
		awaitStable(model("graph bit rate - window"));
		// no resize events: the core is adjusted below, off the event thread, so a hang cannot block it
		for (java.awt.event.ComponentListener l : g.getComponentListeners()) g.removeComponentListener(l);
		java.lang.reflect.Method adjustCore = GenericGraph.class.getDeclaredMethod("adjustCore");
		adjustCore.setAccessible(true);
		// The one-element array lets the lambda hand its exception back to the test thread.
		Throwable[] failure = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				g.setSize(20, 10);
				adjustCore.invoke(g);
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		// A daemon thread cannot keep the JVM alive if adjustCore hangs past the join timeout.
		t.setDaemon(true);
		t.start();
		t.join(10000);
		assertFalse("adjustCore still running", t.isAlive());
		if (failure[0] != null) throw new AssertionError(failure[0]);
		// Even at 20 by 10 pixels, the core must still have a positive size.
		assertTrue("" + g.core, g.core.width >= 1 && g.core.height >= 1);
	}

	@Test(timeout = 40000)
	public void graphBufferLevelsDrawsASawTooth() throws Exception {
		GraphBufferLevels.main(new String[] { STREAMS + "ps-3s.mpg" });
		DoubleVsTimeStamp_GraphModel m = model("graph PES buffer levels");
		awaitStable(m);
		// A sawtooth shows up as many samples at zero, the drained buffer, and many above it.
		int zeros = 0, peaks = 0;
		for (int i = 0; i < m.count(); i++) {
			if (m.ya[i] == 0) zeros++;
			else peaks++;
		}
		assertTrue(zeros > 10 && peaks > 10);
	}

	@Test(timeout = 30000)
	public void pcapJitterWritesOffsetTimeAndPCRLinesForTheFlow() throws Exception {
		File out = File.createTempFile("jitter", ".txt");
		// The arguments are the capture, source address and port, destination address and port,
		// and the output file.
		PcapJitter.main(new String[] { STREAMS + "mpeg2-udp-cut.pcap", "127.0.0.1", "5000", "127.0.0.1", "2580", out.getPath() });
		List<String> lines = Files.readAllLines(out.toPath());
		out.delete();
		assertEquals("188\t0", lines.get(0));
		int datagrams = 0, pcrs = 0;
		for (String l : lines) {
			String[] f = l.split("\t");
			// A second field of "_" marks a line that is not a datagram. A third field marks a PCR
			// line.
			if (!f[1].equals("_")) datagrams++;
			if (f.length == 3) pcrs++;
		}
		// 40 datagrams of 7 packets, 5.263 ms apart in the capture
		assertEquals(40, datagrams);
		assertTrue(pcrs > 5);
		// Datagram 39 gives 39 × 1316 + 188 = 51512 and 39 × 0.005263 = 0.205257, formatted with
		// up to six decimals.
		assertTrue(lines.contains((39 * 1316 + 188) + "\t" + new java.text.DecimalFormat("0.######").format(39 * 0.005263)));
	}

	@Test(timeout = 30000)
	public void pcapJitterBrowserListsTheFlowAndGraphsIt() throws Exception {
		PcapJitter.main(new String[] { STREAMS + "mpeg2-udp-cut.pcap" });
		JList<?> flows = find("jitter browser", JList.class);
		assertEquals(1, flows.getModel().getSize());
		assertEquals("127.0.0.1:5000 -> 127.0.0.1:2580", flows.getModel().getElementAt(0).toString());
		// The selection is made on the event thread and completes before polling starts.
		SwingUtilities.invokeAndWait(() -> flows.setSelectedIndex(0));
		await("graph", () -> !all(find("jitter browser", JitterBrowser.class), JitterGrapher.class, new ArrayList<>()).isEmpty()
				&& all(find("jitter browser", JitterBrowser.class), JitterGrapher.class, new ArrayList<>()).get(0).pcrData.size() > 5);
	}

	@Test(timeout = 60000)
	public void videoBitRateWritesItsTraceEveryTenPackets() throws Exception {
		// Removes stale output so the rows read below come from this run only.
		Files.deleteIfExists(Paths.get("/tmp/bitrates.out"));
		VideoBitRate.main(new String[] { STREAMS + "mpeg2.ts" });
		List<String> rows = Files.readAllLines(Paths.get("/tmp/bitrates.out"));
		// One row every ten packets gives 120 rows for 1200 packets. Row 1 is byte offset 10 × 188
		// = 1880, and the last row is 1190 × 188 = 223720.
		assertEquals(120, rows.size());
		assertEquals("0", rows.get(0));
		assertEquals("" + 10 * 188, rows.get(1));
		// from packet 1000 on, the 100 and 1000 packet windows report; the 10000 one never does
		String[] last = rows.get(119).split("\t");
		assertEquals("" + 1190 * 188, last[0]);
		assertEquals(3, last.length);
		// The third field is the 1000-packet window's rate.
		double thousand = Double.parseDouble(last[2]);
		assertTrue("" + thousand, thousand > 200000 && thousand < 800000);
	}

	@Test
	public void timeMapperReadsPCRsLazilyAndInterpolatesBothWays() throws Exception {
		TransportPacketList packets = new TransportPacketList(null,
				new FileByteSequence(new RandomAccessFile(STREAMS + "mpeg2.ts", "r"), "mpeg2.ts"));
		VideoBitRate.TimeMapper map = new VideoBitRate.TimeMapper(packets, 481);
		List<double[]> points = new ArrayList<>();
		// Collects each PCR on PID 481 as a pair of byte offset and PCR value.
		for (PacketInterpreter.Numbered pi : packets) {
			MPEGTransportPacket pkt = (MPEGTransportPacket) pi;
			if (pkt.getPID() == 481 && pkt.decoder.getAdaptation() != null && pkt.decoder.getAdaptation().getPCRFlag())
				points.add(new double[] { pkt.decoder.getAdaptation().getTruePCROffset(),
						pkt.decoder.getAdaptation().getProgramClockReference().asDouble() });
		}
		assertTrue(points.size() > 3);
		// only the first two PCRs are read for a lookup before the second one
		map.timeFor((long) points.get(0)[0]);
		// Only two PCRs have been read for the lookup, so PCRs are read lazily.
		assertEquals(2, map.timeOfOffset.size());
		// offsetOfTime inverts timeFor between two PCRs, and past the last one
		double[] a = points.get(1);
		assertEquals(a[0] + 1000, map.offsetOfTime(map.timeFor((long) a[0] + 1000)), 1);
		double[] y = points.get(points.size() - 2), z = points.get(points.size() - 1);
		// The slope of the last two PCRs is extended 10000 bytes past the last one to check
		// extrapolation.
		double slope = (z[1] - y[1]) / (z[0] - y[0]);
		assertEquals(z[0] + 10000, map.offsetOfTime(new TimeStamp.F(z[1] + slope * 10000)), 1);
	}

	static ProgramMapTableDecoder pmt(int pcrPid, int esPid) throws Exception {
		// Builds a PMT for program 1 with the given PCR PID and one MPEG-2 video stream.
		return new ProgramMapTableDecoder(ProgramMapTableDecoder.fabricate(1, 0, 0, 0, pcrPid, new ByteSequence[0],
				new ByteSequence[] { TransportMultiplexer.PED_MPEG2Video(esPid) }));
	}

	@Test
	public void timeCanvasAutoZoomCoversPointsOfEveryProgramWhenTheFirstHasNone() throws Exception {
		TimeCanvas c = new TimeCanvas();
		c.addProgram(1, pmt(100, 101));
		c.addProgram(2, pmt(200, 201));
		// Points go only to program 2's stream (201), so program 1 has none. autoZoom must still
		// cover each point as it arrives.
		for (int k = 0; k < 50; k++) {
			c.addPTS(201, 10 * k, new TimeStamp(90000 + 3003L * k));
			assertTrue(c.autoZoom.contains(10 * k, new TimeStamp(90000 + 3003L * k)));
		}
		// A later point on program 1, with an earlier time than any so far, must widen the zoom
		// without losing the earlier extremes.
		c.addPTS(101, 600, new TimeStamp(50000));
		assertTrue(c.autoZoom.contains(600, new TimeStamp(50000)));
		assertTrue(c.autoZoom.contains(0, new TimeStamp(90000)) && c.autoZoom.contains(490, new TimeStamp(90000 + 3003L * 49)));
	}
}
