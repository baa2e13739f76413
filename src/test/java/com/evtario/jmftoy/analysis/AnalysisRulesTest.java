/*
 * Tests for the rules the analysis reports rest on: continuity counting, closed-caption and GOP
 * header checks, splicing-point detection, the top-N interval table, bit-rate and timecode
 * arithmetic, summary rows of diagnostics, and the hand-over between threads in
 * ElementaryStreamAssembler and AggregateTransportStats. Samples are located through
 * AnalysisToolsTest.sample, which returns a path string here, and some are changed in a temp file
 * before scanning. The continuity helper assembles packets into one buffer and runs
 * TransportContinuity through ScanTransportPackets on the calling thread.
 */
package com.evtario.jmftoy.analysis;

import static com.evtario.jmftoy.analysis.AnalysisToolsTest.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;
import com.evtario.jmftoy.seeker.MPEGFrameEngine;
import com.evtario.jmftoy.seeker.TransportPacketBag;

/** The rules the analysis reports rest on. */
public class AnalysisRulesTest {
	/**
	 * Holds the altered copies of the sample streams.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void disposeWindows() throws Exception {
		// Disposes on the event dispatch thread and waits for it, so no frame outlives its test.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames())
				f.dispose();
		});
	}

	/**
	 * Copy of packet n, which needs at least 188 * (n + 1) bytes in ts.
	 */
	static byte[] packet(byte[] ts, int n) {
		return Arrays.copyOfRange(ts, 188 * n, 188 * (n + 1));
	}

	/** What TransportContinuity says about the given packets, one diagnostic a line. */
	static String continuity(byte[]... pkts) throws Exception {
		// Each packet must have at least 188 bytes; only the first 188 are used.
		byte[] all = new byte[188 * pkts.length];
		for (int i = 0; i < pkts.length; i++)
			System.arraycopy(pkts[i], 0, all, 188 * i, 188);
		StringBuilder sb = new StringBuilder();
		ScanTransportPackets scan = new ScanTransportPackets(new TransportPacketList(null, new ByteArraySequence(all)), false);
		// Each diagnostic becomes one line, its message then the packet number.
		scan.addCallback(new TransportContinuity(d -> sb.append(d.message).append(" #").append(d.packetNumber).append('\n')));
		// run is called directly, so the scan completes before the text is returned.
		scan.run();
		return sb.toString();
	}

	@Test(timeout = 30000)
	public void continuityCounterAdvancesOnlyWithPayloadAndFlagsRepeats() throws Exception {
		byte[] ts = Files.readAllBytes(new File(sample("mpeg2.ts")).toPath());
		byte[] p3 = packet(ts, 3), p4 = packet(ts, 4), p5 = packet(ts, 5), p6 = packet(ts, 6); // PID 481, cc 0..3
		byte[] adaptationOnly = new byte[188];
		Arrays.fill(adaptationOnly, (byte) 0xFF);
		// Adaptation only (0x20), with an adaptation length of 183 filling the packet; it repeats
		// p4's counter, as the counter does not advance without payload.
		System.arraycopy(new byte[] { 0x47, 0x01, (byte) 0xE1, (byte) (0x20 | (p4[3] & 0xF)), (byte) 183, 0 }, 0, adaptationOnly, 0, 6);
		assertEquals("", continuity(p3, p4, adaptationOnly, p5, p6));
		// Repeating p5 at #3 is reported both as a discontinuity and as a duplicate.
		assertEquals("discontinuity in PID 481 #3\nduplicate packet in PID 481 #3\n", continuity(p3, p4, p5, p5, p6));
		// Dropping p5 makes the counter jump by two at #2.
		assertEquals("discontinuity in PID 481 #2\n", continuity(p3, p4, p6));
		// null packets are never counted
		assertEquals("", continuity(p3, packet(ts, 88), packet(ts, 88), p4));
	}

	@Test(timeout = 30000)
	public void closedCaptionsAreFoundInUserDataOnly() throws Exception {
		assertTrue(BasicVideoCharacteristics.hasClosedCaptioning(parser("cc-200pkts.ts")));
		assertFalse(BasicVideoCharacteristics.hasClosedCaptioning(parser("mpeg2.ts")));
		assertFalse(BasicVideoCharacteristics.hasClosedCaptioning(parser("h264.ts")));
	}

	static MPEGFrameEngine.Parser parser(String name) throws Exception {
		// Lets MPEGFrameEngine pick the parser for the stream's video coding.
		return MPEGFrameEngine.magicallyChooseParser(new TransportPacketBag(new FileByteSequence(new RandomAccessFile(sample(name), "r"), name)));
	}

	@Test
	public void gopIsVariableWhenAnySampleDiffersFromTheFirst() {
		assertFalse(BasicVideoCharacteristics.variableGOP(new String[] { "IBBP", "IBBP" }));
		assertTrue(BasicVideoCharacteristics.variableGOP(new String[] { "IBBP", "IBBP", "IBP" }));
	}

	@Test(timeout = 30000)
	public void badGOPHeaderBitsAreReported() throws Exception {
		byte[] ts = Files.readAllBytes(new File(sample("mpeg2.ts")).toPath());
		// Offset of the first GOP start code.
		int gop = indexOf(ts, new byte[] { 0, 0, 1, (byte) 0xB8 });
		ts[gop + 5] &= ~0x08; // marker bit 44
		ts[gop + 7] |= 0x1F; // bits 59..63
		File f = tmp.newFile("badgop.ts");
		Files.write(f.toPath(), ts);
		List<String> found = new ArrayList<>();
		// Checks PID 481 and keeps only the messages, in the order they are found.
		FindBadGOP scanner = new FindBadGOP(481, (hdr, msg) -> found.add(msg));
		for (MPEGTransportPacketDecoder pkt : new TransportPacketBag(new FileByteSequence(new RandomAccessFile(f, "r"), "badgop.ts")))
			scanner.process(pkt);
		assertEquals(Arrays.asList("marker bit 44 should be 1", "bits 59..63 of GOP header should be 0"), found);
	}

	/**
	 * Plain search that returns the first match or -1; an empty needle matches at 0.
	 */
	static int indexOf(byte[] hay, byte[] needle) {
		outer: for (int i = 0; i + needle.length <= hay.length; i++) {
			for (int k = 0; k < needle.length; k++)
				if (hay[i + k] != needle[k])
					continue outer;
			return i;
		}
		return -1;
	}

	@Test(timeout = 30000)
	public void splicingPointFlagIsSeenInAnyAdaptationField() throws Exception {
		byte[] ts = Files.readAllBytes(new File(sample("mpeg2.ts")).toPath());
		assertEquals(94, ts[188 * 58 + 4]); // packet 58: an adaptation field of stuffing, no flags
		ts[188 * 58 + 5] = 0x04; // splicing_point_flag, the countdown falls on a stuffing byte
		File f = tmp.newFile("splice.ts");
		Files.write(f.toPath(), ts);
		assertTrue(HasSplicingPoint.hasSplicingPoint(new TransportPacketBag(f.getPath(), "r")));
	}

	@Test
	public void longestIntervalsKeepTheLargestFirst() throws Exception {
		List<Integer> rows = new ArrayList<>();
		DefaultTableModel model = new DefaultTableModel();
		// Keeps the three largest of 5, 1, 9, 3, 7 under reverse order, leaving 9, 7, 5.
		for (int x : new int[] { 5, 1, 9, 3, 7 })
			ListLongestGOPs.tableKingOfTheHill(x, 3, rows, model, Collections.reverseOrder());
		assertEquals(Arrays.asList(9, 7, 5), rows);
	}

	@Test
	public void constantBitRateNeedsMinWithinFivePercentOfMax() {
		// 960000 is 96% of the maximum and passes; 940000 is 94% and fails.
		assertTrue(MeasureVideoBitRate.isConstantBitRate(new double[] { 1000000, 960000, 990000 }));
		assertFalse(MeasureVideoBitRate.isConstantBitRate(new double[] { 1000000, 940000 }));
	}

	@Test
	public void gopTimeCodeCountsThirtyFramesASecond() {
		// Hours at bit 19, minutes at 13, marker at 12, seconds at 6, frames at 0; 1 minute 2
		// seconds is 62 seconds, and 62 * 30 + 5 = 1865.
		int tc = (0 << 19) | (1 << 13) | (1 << 12) | (2 << 6) | 5; // 00:01:02:05 with marker bit
		assertEquals(1865, SEITimecodeList.PerStream.timeCodeToSeconds30(tc));
	}

	@Test
	public void diagnosticsWithoutMessageShareOneSummaryRow() {
		DiagnosticsPanel panel = new DiagnosticsPanel();
		// Two message-less EOFExceptions at packets 1 and 2 fall into one summary row whose column
		// 1 counts 2.
		panel.diagnostic(new DiagnosticSink.ErrorDiagnostic(new EOFException(), 1L));
		panel.diagnostic(new DiagnosticSink.ErrorDiagnostic(new EOFException(), 2L));
		assertEquals(1, panel.summaryModel.getRowCount());
		assertEquals(2, panel.summaryModel.getValueAt(0, 1));
	}

	/** A callback added after the assembler is made, as its callers add theirs, hears preprocess and postprocess. */
	@Test(timeout = 10000)
	public void elementaryStreamAssemblerCallbacksHearPreprocess() throws Exception {
		ElementaryStreamAssembler esa = new ElementaryStreamAssembler(481);
		// Gives the assembler's own thread time to start before the callback is added.
		Thread.sleep(200); // the caller builds its scanners meanwhile
		List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		esa.addCallback(new ElementaryPacketScanner() {
			public void preprocess() { heard.add("pre"); }
			public void processElementaryPacket(PESPacket pkt) { heard.add("pes"); }
			public void processElementaryGarbage(PacketInterpreter.Numbered buffer) { heard.add("garbage"); }
			public void postprocess() { heard.add("post"); }
		});
		// With no packets, only preprocess and postprocess reach the callback.
		esa.transportPostprocess();
		assertEquals(Arrays.asList("pre", "post"), heard);
	}

	/** A report thread waiting for the transport totals wakes as soon as they are set. */
	@Test(timeout = 10000)
	public void aggregateStatsWakeTheirWaiterWhenSet() throws Exception {
		AggregateTransportStats ats = new AggregateTransportStats();
		// The waiter blocks in waitForData until totals are set.
		Thread waiter = new Thread(ats::waitForData);
		waiter.start();
		Thread.sleep(200);
		ats.set(new PCRSpanner() {
			public double mBitsPerSecond() { return 2; }
		}, 188);
		// Bounded join; a waiter still alive means set did not wake it.
		waiter.join(5000);
		assertFalse("still waiting", waiter.isAlive());
	}
}
