/*
 * Checks the streaming tools against raw transport-stream bytes, which are decoded in place by the
 * helpers pid, pusi, pcr, count and elementary; each packet i starts at offset i * 188. The
 * multiplexer tests share one output built lazily by multiplexed, and the AC-3 tests build their
 * own output from a re-cut audio file. Some tests run the tools' main methods on sample files;
 * others drive MulticastSender, BinAssigner, Packetizer, M2VideoRepacketizer or
 * TransportMultiplexer directly with small synthetic inputs and check queue contents, pick
 * sequences, PTSs or packet counts.
 */
package com.evtario.jmftoy.streamer;

import static org.junit.Assert.*;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The streamer jobs (MulticastSender on loopback, MultiPESMultiplexer, M2VideoRepacketizer,
 * TransportMultiplexer$BinAssigner), then the rules they rest on: PCR pacing, datagram batching
 * and the multiplexer's PAT/PMT/PCR placement.
 */
public class StreamerToolsTest {
	static final String STREAMS = "src/test/resources/streams/";

	/**
	 * The PID is the low 5 bits of byte 1 followed by byte 2. For example, bytes 41 E1 give 0x01E1
	 * = 481, because the 0x40 start flag is masked off.
	 */
	static int pid(byte[] ts, int i) { return ((ts[i * 188 + 1] & 0x1f) << 8) | (ts[i * 188 + 2] & 0xff); }
	static boolean pusi(byte[] ts, int i) { return (ts[i * 188 + 1] & 0x40) != 0; }
	/** PCR base (90 kHz) of packet i, or -1 when it carries none. */
	static long pcr(byte[] ts, int i) {
		int o = i * 188;
		// -1 is returned unless the packet has an adaptation field (0x20), a non-zero field length
		// and the PCR flag (0x10). The 33-bit base is the 32 bits of bytes 6 to 9 followed by the
		// top bit of byte 10; the extension is ignored.
		if ((ts[o + 3] & 0x20) == 0 || (ts[o + 4] & 0xff) == 0 || (ts[o + 5] & 0x10) == 0) return -1;
		long b = 0;
		for (int k = 0; k < 4; k++) b = (b << 8) | (ts[o + 6 + k] & 0xff);
		return (b << 1) | ((ts[o + 10] & 0x80) >> 7);
	}
	static int count(byte[] ts, int wantPid, boolean onlyStarts) {
		int n = 0;
		for (int i = 0; i < ts.length / 188; i++)
			if (pid(ts, i) == wantPid && (!onlyStarts || pusi(ts, i))) n++;
		return n;
	}

	/** Payload of a PID's PES packets, their headers left out. */
	static byte[] elementary(byte[] ts, int wantPid) {
		java.io.ByteArrayOutputStream es = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < ts.length / 188; i++) {
			// Packets with no payload (bit 0x10 clear) are skipped.
			if (pid(ts, i) != wantPid || (ts[i * 188 + 3] & 0x10) == 0) continue;
			// The payload begins after the 4-byte header and, when bit 0x20 is set, after the
			// adaptation field's length byte and body.
			int o = i * 188 + 4 + ((ts[i * 188 + 3] & 0x20) != 0 ? 1 + (ts[i * 188 + 4] & 0xff) : 0);
			// At a PES start, the 9 fixed header bytes and PES_header_data_length (the byte at o +
			// 8) are skipped. With no adaptation field and a 5-byte PTS, the data starts 4 + 14 =
			// 18 bytes into the packet.
			if (pusi(ts, i)) o += 9 + (ts[o + 8] & 0xff);
			es.write(ts, o, i * 188 + 188 - o);
		}
		return es.toByteArray();
	}

	@Test(timeout = 30000)
	public void multicastSenderSendsTheFileInSevenPacketDatagramsPacedByPCR() throws Exception {
		byte[] file = Files.readAllBytes(Paths.get(STREAMS + "mpeg2.ts"));
		DatagramSocket rx = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The receiver thread ends at the first 2 s with no datagram. times[0] holds the first
		// arrival and times[1] the latest.
		rx.setSoTimeout(2000);
		List<byte[]> got = new ArrayList<byte[]>();
		long[] times = new long[2];
		Thread receiver = new Thread(() -> {
			byte[] buf = new byte[65536];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					rx.receive(p);
					times[got.isEmpty() ? 0 : 1] = System.currentTimeMillis();
					got.add(Arrays.copyOf(p.getData(), p.getLength()));
				}
			} catch (SocketTimeoutException end) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		receiver.setDaemon(true);
		receiver.start();
		MulticastSender.main(new String[] { "127.0.0.1", "" + rx.getLocalPort(), STREAMS + "mpeg2.ts" });
		receiver.join(20000);
		rx.close();
		// The sample is 1200 packets: 171 datagrams of 7, then the last 3 packets, all sent before main returns.
		assertEquals(172, got.size());
		for (int i = 0; i < got.size(); i++)
			assertArrayEquals("datagram " + i, Arrays.copyOfRange(file, i * 1316, Math.min(file.length, (i + 1) * 1316)), got.get(i));
		// 2 Mb/s: each datagram is 5.26 ms of stream, so the sending takes real time.
		long span = times[1] - times[0];
		// Integer arithmetic gives 172 * 1316 * 8 / 2000 = 905 ms, and the test requires more than
		// 0.7 of that, 633.5 ms.
		assertTrue("span " + span, span > got.size() * 1316 * 8 / 2000 * 0.7);
	}

	@Test
	public void sendPacketQueuesOneMessagePerSevenPacketsAndRejectsOtherLengths() throws Exception {
		// Constructed with null; the test only looks at the queue that sendPacket fills.
		MulticastSender ms = new MulticastSender(null);
		byte[] pkt = new byte[188];
		for (int i = 0; i < 6; i++) ms.sendPacket(new ByteArraySequence(pkt), new TimeStamp.F(i), false);
		assertTrue(ms.packetQueue.isEmpty());
		ms.sendPacket(new ByteArraySequence(pkt), new TimeStamp.F(6), true);
		assertEquals(1, ms.packetQueue.size());
		MulticastSender.Message msg = ms.packetQueue.getFirst();
		assertEquals(1316, msg.packets.length);
		// The message carries the timestamp and discontinuity flag given with the seventh packet.
		assertEquals(6.0, msg.pcr.asDouble(), 0);
		assertTrue(msg.discontinuity);
		try {
			ms.sendPacket(new ByteArraySequence(new byte[204]), new TimeStamp.F(7), false);
			fail("204-byte packet accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	static byte[] mux;

	/**
	 * The output is built once and reused by every test that needs it; synchronized keeps
	 * concurrent callers from building it twice, and the temp file is deleted once read.
	 */
	static synchronized byte[] multiplexed() throws Exception {
		if (mux == null) {
			Path out = Files.createTempFile("mux", ".ts");
			MultiPESMultiplexer.main(new String[] { STREAMS + "h264-video.pes", STREAMS + "ac3-audio.pes", out.toString() });
			mux = Files.readAllBytes(out);
			Files.delete(out);
		}
		return mux;
	}

	@Test(timeout = 60000)
	public void multiPESMultiplexerBuildsATransportStreamWithEveryVideoAndAudioUnit() throws Exception {
		byte[] ts = multiplexed();
		assertEquals(0, ts.length % 188);
		// Every packet must start with the 0x47 sync byte.
		for (int i = 0; i < ts.length / 188; i++) assertEquals(0x47, ts[i * 188] & 0xff);
		// 24 H.264 pictures, one PES each; the 32 AC-3 frames of 384 bytes (96 kb/s) all carried
		assertEquals(24, count(ts, 0x1e1, true));
		byte[] audio = elementary(ts, 0x1e2);
		assertEquals(32 * 384, audio.length);
		// Every 384-byte frame must start with the AC-3 syncword 0x0B77.
		for (int f = 0; f < 32; f++) assertEquals(0x0b77, ((audio[f * 384] & 0xff) << 8) | (audio[f * 384 + 1] & 0xff));
		// PMT: program 1, PCR PID 0x1e1, H.264 (0x1b) on 0x1e1, AC-3 (0x81) on 0x1e2
		int o = 188 + 4 + 1 + (ts[188 + 4] & 0xff);
		assertEquals(2, ts[o] & 0xff);
		assertEquals(0x1e1, ((ts[o + 8] & 0x1f) << 8) | (ts[o + 9] & 0xff));
		int pil = ((ts[o + 10] & 0x0f) << 8) | (ts[o + 11] & 0xff);
		int e = o + 12 + pil;
		assertEquals(0x1b, ts[e] & 0xff);
		assertEquals(0x1e1, ((ts[e + 1] & 0x1f) << 8) | (ts[e + 2] & 0xff));
		// The next entry starts 5 bytes after this one's start plus its ES_info_length.
		e += 5 + (((ts[e + 3] & 0x0f) << 8) | (ts[e + 4] & 0xff));
		assertEquals(0x81, ts[e] & 0xff);
		assertEquals(0x1e2, ((ts[e + 1] & 0x1f) << 8) | (ts[e + 2] & 0xff));
	}

	@Test(timeout = 60000)
	public void multiplexerPlacesPATAndPMTFirstAndAtTheirRatesAndPCRsByPosition() throws Exception {
		byte[] ts = multiplexed();
		assertEquals(0, pid(ts, 0));
		assertEquals(480, pid(ts, 1));
		// PAT and PMT at 4000 b/s in a 2 Mb/s multiplex: one every 500 packets
		int n = ts.length / 188, last = -1;
		for (int i = 0; i < n; i++) {
			if (pid(ts, i) != 0) continue;
			// 2,000,000 / 4,000 = 500, so consecutive PAT packets must lie 500 packets apart,
			// within 2.
			if (last > 0) assertEquals(500.0, i - last, 2.0);
			last = i;
		}
		assertTrue(count(ts, 0, false) >= n / 500);
		// PAT and PMT counts may differ by at most one.
		assertEquals(count(ts, 0, false), count(ts, 480, false), 1);
		// PCRs only on the video PID, each one the position in the stream at 2 Mb/s
		int first = -1, pcrs = 0;
		for (int i = 0; i < n; i++) {
			long p = pcr(ts, i);
			if (p < 0) continue;
			assertEquals(0x1e1, pid(ts, i));
			if (first < 0) first = i;
			else assertEquals((i - first) * 188 * 8 * 90000.0 / 2000000, p - pcr(ts, first), 1.0);
			pcrs++;
		}
		assertTrue(pcrs > 10);
	}

	@Test
	public void binAssignerSharesSlotsInProportionToRatesAndNeverPicksANegativeRate() {
		TransportMultiplexer.BinAssigner b = new TransportMultiplexer.BinAssigner(2, 3, 5);
		int[] seq = new int[4];
		int[] wins = new int[3];
		for (int i = 0; i < 100; i++) {
			int s = b.nextSymbol();
			if (i < 4) seq[i] = s;
			wins[s]++;
		}
		assertArrayEquals(new int[] { 2, 1, 0, 2 }, seq);
		// With rates 2, 3 and 5 (total 10), 100 picks split exactly 20, 30 and 50, and the first
		// four picks must come in the order 2, 1, 0, 2.
		assertArrayEquals(new int[] { 20, 30, 50 }, wins);
		int[] rates = TransportMultiplexer.computeSymbolRateArray(1000, 400, 400, new VideoPIDGob(481, 400, 1000));
		// The four entries sum to the total of 1000, so the last is 1000 - 1200 = -200 when the
		// other three take 1200.
		assertArrayEquals(new int[] { 400, 400, 400, -200 }, rates);
		b = new TransportMultiplexer.BinAssigner(rates);
		// A slot with a negative rate must never be chosen.
		for (int i = 0; i < 60; i++) assertNotEquals(3, b.nextSymbol());
	}

	@Test(timeout = 60000)
	public void m2VideoRepacketizerRemultiplexesVideoAndAudioPIDs() throws Exception {
		// main writes its output to /var/tmp/debug.mpeg; the old file is removed first so the test
		// reads only this run's output.
		Files.deleteIfExists(Paths.get("/var/tmp/debug.mpeg"));
		M2VideoRepacketizer.main(new String[] { STREAMS + "mpeg2.ts" });
		byte[] in = Files.readAllBytes(Paths.get(STREAMS + "mpeg2.ts"));
		byte[] out = Files.readAllBytes(Paths.get("/var/tmp/debug.mpeg"));
		assertEquals(0, out.length % 188);
		assertEquals(0, pid(out, 0));
		assertEquals(480, pid(out, 1));
		// the PMT's one video element is MPEG-2 video (stream_type 2)
		int pmt = 188 + 5, infoLength = ((out[pmt + 10] & 0x0f) << 8) | (out[pmt + 11] & 0xff);
		assertEquals(2, out[pmt + 12 + infoLength]);
		// every MPEG-2 picture of PID 481 becomes one PES packet on 0x1e1
		assertEquals(count(in, 481, true), count(out, 0x1e1, true));
		assertTrue(count(out, 0x1e2, true) > 0);
	}

	@Test(timeout = 30000)
	public void binAssignerHarnessPrintsWhereTheTargetBinWins() throws Exception {
		// BinAssigner's main runs in a separate JVM with the same classpath. It keeps running
		// after printing, so the process is forcibly destroyed in finally, with up to 10 s to
		// exit.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				TransportMultiplexer.BinAssigner.class.getName(), "0", "2", "3", "5", "7").start();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			List<String> lines = new ArrayList<String>();
			for (int i = 0; i < 4; i++) lines.add(r.readLine());
			assertEquals(Arrays.asList("7", "15", "24", "32"), lines);
			assertTrue(p.isAlive());
		} finally {
			p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * ac3-audio.pes (32 frames of 384 bytes, 7 per PES) cut again so each PES after the first
	 * starts 4 bytes into a frame, its PTS that of the first frame starting in it, and muxed with
	 * the H.264 video as multiplexed() does.
	 */
	static byte[] multiplexedWithAudioCutAfterFrameHeaders(boolean firstPESHasPTS) throws Exception {
		byte[] pes = Files.readAllBytes(Paths.get(STREAMS + "ac3-audio.pes"));
		long pts0 = new ElementaryPacketDecoder(new ByteArraySequence(pes)).getPTS().asLong();
		java.io.ByteArrayOutputStream es = new java.io.ByteArrayOutputStream(), recut = new java.io.ByteArrayOutputStream();
		// Each PES spans 6 + PES_packet_length bytes, and its data is taken from offset 14 onward,
		// which assumes a 14-byte header.
		for (int o = 0; o < pes.length; o += 6 + (((pes[o + 4] & 0xff) << 8) | (pes[o + 5] & 0xff)))
			es.write(pes, o + 14, 6 + (((pes[o + 4] & 0xff) << 8) | (pes[o + 5] & 0xff)) - 14);
		byte[] frames = es.toByteArray();
		for (int k = 0; k * 7 * 384 < frames.length; k++) {
			// 7 * 384 = 2688. With 32 frames (12,288 bytes), k runs from 0 to 4: chunk 1 spans
			// bytes 2692 to 5380, and the last chunk is clipped to 12,288.
			int from = k == 0 ? 0 : k * 7 * 384 + 4, to = Math.min(frames.length, (k + 1) * 7 * 384 + 4);
			// The first frame that starts in chunk k is frame 7k + 1, at 2880 ticks per frame; for
			// k = 1 that is frame 8, at pts0 + 23,040.
			TimeStamp pts = k == 0 && !firstPESHasPTS ? null : new TimeStamp(pts0 + 2880L * (k == 0 ? 0 : 7 * k + 1));
			recut.write(ElementaryPacketDecoder.fabricateHeader(0xbd, to - from, pts, null));
			recut.write(frames, from, to - from);
		}
		Path audio = Files.createTempFile("ac3", ".pes"), out = Files.createTempFile("mux", ".ts");
		Files.write(audio, recut.toByteArray());
		MultiPESMultiplexer.main(new String[] { STREAMS + "h264-video.pes", audio.toString(), out.toString() });
		byte[] ts = Files.readAllBytes(out);
		Files.delete(audio);
		Files.delete(out);
		return ts;
	}

	static void assertAC3Frames(int n, byte[] audio) {
		assertEquals(n * 384, audio.length);
		for (int f = 0; f < n; f++) assertEquals(0x0b77, ((audio[f * 384] & 0xff) << 8) | (audio[f * 384 + 1] & 0xff));
	}

	@Test(timeout = 60000)
	public void ac3AudioRepacketizerKeepsEveryFrameWhenAPESEndsFourBytesIntoAFrame() throws Exception {
		assertAC3Frames(32, elementary(multiplexedWithAudioCutAfterFrameHeaders(true), 0x1e2));
	}

	@Test(timeout = 60000)
	public void ac3AudioRepacketizerDropsFramesUntilThePTSOfTheFirstPESWithOne() throws Exception {
		// the first PES's 7 frames and the one it ends in have no PTS; the 24 after them go out
		assertAC3Frames(24, elementary(multiplexedWithAudioCutAfterFrameHeaders(false), 0x1e2));
	}

	@Test
	public void m2VideoRepacketizerCutsTwoPicturePESIntoOneUnitPerPESWithItsPTS() throws Exception {
		List<TimeStamp> sent = new ArrayList<TimeStamp>();
		M2VideoRepacketizer vr = new M2VideoRepacketizer(new M2VideoRepacketizer.AccessUnitSink() {
			public void sendVideoAccessUnit(int pid, TimeStamp pts, TimeStamp dts, ByteSequence data) { sent.add(pts); }
			public void flushVideoAccessUnits() { }
		}, 481);
		for (int k = 0; k < 4; k++) {
			byte[] payload = new byte[100];
			Arrays.fill(payload, (byte) 0x55);
			// The 0x55 filler holds two picture start codes, 00 00 01 00, at offsets 0 and 50.
			for (int pic = 0; pic < 100; pic += 50) { payload[pic] = payload[pic + 1] = payload[pic + 3] = 0; payload[pic + 2] = 1; }
			byte[] header = ElementaryPacketDecoder.fabricateHeader(0xe0, 100, new TimeStamp(9000 + 3003L * k), null);
			byte[] pes = Arrays.copyOf(header, header.length + 100);
			System.arraycopy(payload, 0, pes, header.length, 100);
			vr.process(new ElementaryPacketDecoder(new ByteArraySequence(pes)));
			// The repacketizer must never hold more than one PES payload, 100 bytes.
			assertTrue("buffered " + vr.bytesInBuffer(), vr.bytesInBuffer() <= 100);
		}
		vr.flush();
		assertFalse(sent.isEmpty());
		// Every access unit sent must carry a PTS.
		assertFalse(sent.toString(), sent.contains(null));
	}

	@Test(timeout = 90000)
	public void videoPIDGobFlushesVideoThatFallsBehindItsRate() throws Exception {
		int[] packets = new int[1];
		Throwable[] failure = new Throwable[1];
		// The multiplexing runs on its own daemon thread, joined for 60 s, so a hang fails as
		// "still multiplexing" rather than by the test timeout.
		Thread t = new Thread(() -> {
			try {
				TransportMultiplexer m = new TransportMultiplexer((pkt, pcr, ra) -> packets[0]++, 1000000, 4000, 480, 4000, 481,
						new VideoPIDGob(481, 500000, 1000));
				// 20,000 bytes every 3600 ticks (40 ms) is 4,000,000 b/s of video.
				for (int k = 0; k < 260; k++) m.sendVideoAccessUnit(481, new TimeStamp(90000 + 3600L * k), null, new ByteArraySequence(new byte[20000]));
				m.flush();
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		t.setDaemon(true);
		t.start();
		t.join(60000);
		assertFalse("still multiplexing", t.isAlive());
		if (failure[0] != null) throw new AssertionError(failure[0]);
		// 260 * 20,000 / 184 = 28,260 in integer division, the fewest 184-byte payloads that could
		// carry all the video, so more packets than that must come out.
		assertTrue("" + packets[0], packets[0] > 260 * 20000 / 184);
	}

	@Test
	public void packetizerPacketCountMatchesThePacketsItMakes() {
		TransportMultiplexer.Packetizer p = new TransportMultiplexer.Packetizer(481, 0, new ByteArraySequence(new byte[10019]), 2);
		int n = 0;
		// Counts packets by iterating until hasNext is false.
		for (; p.hasNext(); p.next()) n++;
		// 10019 bytes plus two 8-byte PCR adaptation fields fill 55 packets of 184
		assertEquals(55, n);
		// packetCount on a fresh Packetizer must equal the count found by iterating.
		assertEquals(n, new TransportMultiplexer.Packetizer(481, 0, new ByteArraySequence(new byte[10019]), 2).packetCount());
	}
}
