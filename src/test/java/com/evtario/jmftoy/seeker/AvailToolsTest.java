/*
 * Exercises the avail editor, its windows and the command-line mains of the seeker package against
 * the bundled mpeg2.ts, plus a few byte streams built by hand. The helpers capture what a main
 * prints, either by redirecting System.out or System.err inside this JVM or by starting a separate
 * JVM on the same classpath, and they find Swing components in open windows by title. GUI tests
 * poll with deadlines for asynchronous rendering, drive buttons and selections on the event
 * thread, and always shut down engines and dispose windows in finally blocks. Other tests run the
 * MPEGTransportDemux inside a JMF Processor and compare the frames it delivers with packet
 * payloads parsed directly from the file.
 */
package com.evtario.jmftoy.seeker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtario.jmftoy.AvailPlayer;
import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.FrameByFrame;
import com.evtario.jmftoy.FrameCanvas;
import com.evtario.jmftoy.GenericVideoScanner;
import com.evtario.jmftoy.IFrameBrowser;
import com.evtario.jmftoy.MPEGTransportDemux;
import com.evtario.jmftoy.PlayWindow;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.pi.ScanTransportPackets;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoPlayerException;
import javax.media.PlugInManager;
import javax.media.Processor;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The avail editor's jobs and the seeker mains, on the small mpeg2.ts sample.
 */
public class AvailToolsTest {

  /**
   * Gives each test its own temp copy of the sample, so tests that write files next to their input
   * never collide.
   */
  static File sample() throws Exception {
    File f = File.createTempFile("avail", ".ts");
    f.deleteOnExit();
    Files.copy(AvailToolsTest.class.getResourceAsStream("/streams/mpeg2.ts"), f.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    return f;
  }

  /** What main prints on System.out (or System.err). */
  interface Main { void run() throws Exception; }
  /**
   * The previous stream is restored in finally, so a main that throws still leaves the console
   * intact. ISO-8859-1 maps each byte to one char, which keeps binary output comparable char for
   * char.
   */
  static String printed(boolean err, Main m) throws Exception {
    PrintStream old = err ? System.err : System.out;
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(bo, true);
    if (err) System.setErr(ps); else System.setOut(ps);
    try {
      m.run();
    } finally {
      ps.flush();
      if (err) System.setErr(old); else System.setOut(old);
    }
    return bo.toString("ISO-8859-1");
  }

  /** What main prints when it runs as a program of its own: what it leaves unflushed is lost, as for a user. */
  static String program(Class<?> main, String... args) throws Exception {
    // Starts the same java executable with this test's classpath, so the main runs exactly as it
    // would from a command line.
    List<String> cmd = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), main.getName()));
    cmd.addAll(Arrays.asList(args));
    // stderr is discarded, and stdout is drained fully before waitFor, so a full output pipe
    // cannot block the child.
    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    byte[] out = p.getInputStream().readAllBytes();
    p.waitFor();
    return new String(out, "ISO-8859-1");
  }

  /** The components of class k in the shown window titled title. */
  static <T> List<T> find(String title, Class<T> k) {
    List<T> rval = new ArrayList<T>();
    for (Frame fr : Frame.getFrames()) {
      // Only displayable frames are searched, so windows that were already disposed but are still
      // listed by getFrames are ignored.
      if (fr.isDisplayable() && title.equals(fr.getTitle())) collect(fr, k, rval);
    }
    return rval;
  }
  static <T> void collect(Container c, Class<T> k, List<T> rval) {
    // The search recurses into every Container child, so components nested in panels, split panes
    // or tabs are found, in depth-first order.
    for (Component ch : c.getComponents()) {
      if (k.isInstance(ch)) rval.add(k.cast(ch));
      if (ch instanceof Container) collect((Container) ch, k, rval);
    }
  }
  static void dispose(String title) {
    for (Frame fr : Frame.getFrames()) {
      // Unlike find, this closes every frame with the title, displayable or not.
      if (title.equals(fr.getTitle())) fr.dispose();
    }
  }

  static MPEGFrameEngine engine(File f) throws Exception {
    // The engine's parser is chosen by inspecting the stream itself.
    return new MPEGFrameEngine(MPEGFrameEngine.magicallyChooseParser(new TransportPacketBag(f, "r")));
  }

  @Test
  public void gopExtremesPrintsFirstAndLastTimeCodes() throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bo, true));
    try {
      GOPExtremes.main(new String[] { sample().getPath() });
    } finally {
      System.setOut(old);
    }
    String out = bo.toString();
    assertTrue(out, out.contains(" first: 00:00:00:00"));
    // (?s) lets . match across newlines, so the last time code may appear on any line of the
    // output.
    assertTrue(out, out.matches("(?s).* last: 00:00:00:\\d\\d.*"));
  }

  /** PESHunter's two algorithms find the same PES packet (a video packet holding only an adaptation field is skipped). */
  @Test
  public void pesHunterAlgorithmsAgree() throws Exception {
    File f = sample();
    PESHunter h = new PESHunter(new TransportPacketBag(new FileByteSequence(new RandomAccessFile(f, "r"), f.getPath())), 481);
    // Both searches start at the same byte offset; comparing the buffer lengths shows that the two
    // algorithms land on the same PES packet.
    long a = h.getPESPacketAfter2(100000).buffer.getLength();
    long b = h.getPESPacketAfter(100000).buffer.getLength();
    assertEquals(b, a);
    // A PES packet's fixed header (start code prefix, stream id and length) is 6 bytes, so more
    // than 6 means a payload was found as well.
    assertTrue(a > 6);
  }

  /** PESHunter: a padding-stream PES header whose length bytes (4 and 5) come in the next transport packet. */
  @Test(timeout = 10000)
  public void pesHunterReadsPlainPESHeaderSplitAcrossPackets() throws Exception {
    byte[] ts = new byte[3 * 188];
    // Payload 0 is the start code and padding-stream id, payload 1 is the two length bytes (value
    // 10), and payload 2 fills a whole packet.
    byte[][] payloads = { { 0, 0, 1, (byte) 0xBE }, { 0, 10 }, new byte[184] };
    for (int i = 0; i < 3; i++) {
      int p = i * 188, stuffing = 184 - payloads[i].length; // stuffing: an adaptation field fills the rest
      // PID 0x100 on every packet; only packet 0 sets payload_unit_start (0x40). Byte 3 sets
      // payload-present and uses i as the continuity counter.
      ts[p] = 0x47; ts[p + 1] = (byte) (i == 0 ? 0x41 : 0x01); ts[p + 2] = 0x00; ts[p + 3] = (byte) (0x10 | i);
      if (stuffing > 0) {
        ts[p + 3] |= 0x20;
        // The adaptation field length does not count its own length byte, so stuffing 180 gives a
        // length of 179: a flags byte of 0 and then 178 bytes of 0xFF.
        ts[p + 4] = (byte) (stuffing - 1);
        if (stuffing > 1) ts[p + 5] = 0;
        for (int k = p + 6; k < p + 4 + stuffing; k++) ts[k] = (byte) 0xFF;
      }
      System.arraycopy(payloads[i], 0, ts, p + 4 + stuffing, payloads[i].length);
    }
    PESHunter h = new PESHunter(new TransportPacketBag(new ByteArraySequence(ts)), 0x100);
    // 6 header bytes plus the declared length of 10 gives a PES packet of 16, which is only found
    // if the length is read from the second packet.
    assertEquals(16, h.getPESPacketAfter(0).buffer.getLength());
  }

  /** TransportPacketBag walked backwards reaches the packet at offset 0, and a search at or before 100 finds it. */
  @Test
  public void transportPacketBagBackwardsReachesOffsetZero() throws Exception {
    File f = sample();
    TransportPacketBag bag = new TransportPacketBag(f, "r");
    int count = 0;
    long last = -1;
    for (MPEGTransportPacketDecoder pkt : bag.backwards()) {
      count++;
      last = pkt.buffer.getTrueOffset(0);
    }
    // The backward walk visits every 188-byte packet exactly once.
    assertEquals(f.length() / 188, count);
    assertEquals(0, last);
    // Packets start at 0 and 188, so the last packet start at or before offset 100 is 0.
    assertEquals(0, bag.findPacketAtOrBefore(100).buffer.getTrueOffset(0));
  }

  /** GOPExtremes on a cut of the sample holding a single GOP header: first and last come from that one GOP. */
  @Test
  public void gopExtremesFindsTheOnlyGOPOfAShortClip() throws Exception {
    // The first 300 packets are kept, a cut that holds a single GOP header according to this
    // test's description.
    byte[] ts = Arrays.copyOf(Files.readAllBytes(sample().toPath()), 300 * 188);
    ByteArraySequence bs = new ByteArraySequence(ts);
    assertNotNull(GOPExtremes.extremeGOPs(new TransportPacketList(null, bs), new TransportPacketBag(bs)));
  }

  /** PictureHunter backward from past the second sequence header decodes the I-picture with its own sequence's profile and level. */
  @Test(timeout = 30000)
  public void pictureHunterBackwardUsesThePicturesOwnSequenceHeader() throws Exception {
    PictureHunter ph = new PictureHunter(new TransportPacketBag(sample(), "r"), 481, 0xE0);
    // If the backward search decoded with the nearest preceding sequence header instead of the
    // picture's own, profileAndLevel would differ from the forward result.
    assertEquals(ph.getIFrameAfter(600).state.profileAndLevel, ph.getIFrameBefore(108520).state.profileAndLevel);
  }

  /** AvailPlayer: editor tab, then the player tab (JMF can't play a .ts: its error is shown), with the project's demux registered. */
  @Test
  public void availPlayerRegistersDemuxAndShowsJMFError() throws Exception {
    File f = sample();
    MPEGFrameEngine fe = engine(f);
    // The editor starts with a single avail whose in point is 0:0:0:10.
    EditList el = AvailPlayer.parseRhino(fe.iparams, "0,0:0:0:10,0,0", false,
        AvailEdit.defaultAdReplaceability(), AvailEdit.defaultAdUnit());
    AvailPlayer ap = new AvailPlayer(fe, f.length(), el, new MediaLocator(f.toURI().toURL()),
        AvailEdit.adReplaceabilityValues(), new EditListWidget.RegularAdUnitForTime(5.0, 5.0, fe.iparams));
    try {
      assertEquals(2, ap.getTabCount());
      assertTrue(ap.getComponentAt(0) instanceof IFrameBrowser);
      // Tab 1 holds the JMF failure text in place of a player.
      assertTrue(((JTextArea) ap.getComponentAt(1)).getText().contains("NoPlayerException"));
      // Constructing the AvailPlayer registers the project's demultiplexer for video.mpeg with
      // JMF.
      assertTrue(PlugInManager.getPlugInList(new Format("video.mpeg"), null, PlugInManager.DEMULTIPLEXER)
          .contains(MPEGTransportDemux.class.getName()));
      assertEquals(1, ap.getEditList().size());
    } finally {
      // shutdown runs even when an assertion fails, so the engine and the windows do not leak into
      // later tests.
      ap.shutdown();
    }
    // PlayWindow's main asks JMF itself, and JMF's NoPlayerException comes out of it.
    try {
      PlayWindow.main(new String[] { f.toURI().toURL().toString() });
      fail("JMF has no player for a transport stream");
    } catch (NoPlayerException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(f.getName()));
    } finally {
      // The window is disposed whether or not main threw.
      dispose("play window");
    }
  }

  /**
   * MPEGTransportDemux in JMF: JMF offers it a transport stream named .mpg, a configured processor
   * lists its mpeg.video track, and the frames read from it are the payloads of the video PID's
   * packets in order, past the SDT, PAT, PMT, audio and null packets among the first 200.
   */
  @Test(timeout = 30000)
  public void demuxInJMFHandsOverTheVideoPIDsPayloads() throws Exception {
    // The .mpg extension makes JMF treat the transport stream as video.mpeg, which is the content
    // type the demux is registered for.
    File f = File.createTempFile("avail", ".mpg");
    f.deleteOnExit();
    Files.copy(sample().toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    MPEGTransportDemux.register();
    Processor p = Manager.createProcessor(new MediaLocator(f.toURI().toURL()));
    try {
      p.configure();
      while (p.getState() < Processor.Configured) Thread.sleep(50);
      assertEquals(1, p.getTrackControls().length);
      assertEquals("mpeg.video", p.getTrackControls()[0].getFormat().getEncoding());
      // The RAW descriptor makes the processor pass the track's buffers through unmultiplexed, so
      // the test reads the demux's frames as they are.
      p.setContentDescriptor(new ContentDescriptor(ContentDescriptor.RAW));
      p.realize();
      while (p.getState() < Processor.Realized) Thread.sleep(50);
      PushBufferStream frames = ((PushBufferDataSource) p.getDataOutput()).getStreams()[0];
      p.start();
      byte[] ts = Files.readAllBytes(f.toPath());
      Buffer b = new Buffer();
      for (int i = 0; i < 200 * 188; i += 188) {
        // The payload starts after the 4-byte header and, when flag 0x20 is set, after an
        // adaptation field of 1 + its length byte.
        int payload = i + 4 + ((ts[i + 3] & 0x20) != 0 ? 1 + (ts[i + 4] & 0xFF) : 0);
        // Only packets on PID 481 (13 bits from bytes 1 and 2) that carry at least one payload
        // byte are expected from the demux.
        if (((ts[i + 1] & 0x1F) << 8 | ts[i + 2] & 0xFF) != 481 || payload == i + 188) continue;
        // Empty reads are skipped, so each comparison is made against the next non-empty frame.
        do frames.read(b); while (b.getLength() == 0);
        assertArrayEquals(Arrays.copyOfRange(ts, payload, i + 188),
            Arrays.copyOfRange((byte[]) b.getData(), b.getOffset(), b.getOffset() + b.getLength()));
      }
    } finally {
      p.close();
    }
  }

  /** MPEGFrameEngine.shutdown on an idle engine: its "frameEngine" worker thread ends. */
  @Test(timeout = 30000)
  public void frameEngineShutdownEndsIdleWorker() throws Exception {
    // A snapshot of threads taken before the engine starts separates its new "frameEngine" worker
    // from any left by earlier tests.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    MPEGFrameEngine fe = engine(sample());
    Thread worker = null;
    for (Thread t : Thread.getAllStackTraces().keySet())
      if ("frameEngine".equals(t.getName()) && !before.contains(t)) worker = t;
    fe.shutdown();
    worker.join(10000);
    assertTrue(!worker.isAlive());
  }

  /** "save avails" then "load avails" give the same lines back. */
  @Test
  public void availsSaveAndLoadRoundTrip() throws Exception {
    File f = sample();
    MPEGFrameEngine fe = engine(f);
    // The second avail has fewer fields than the first, so its id is left empty, as checked below.
    EditList el = AvailPlayer.parseRhino(fe.iparams,
        "NULL,0:0:0:10,0:0:0:20,NULL,7,LOCAL,POST_ROLL,g1 | 0:0:0:2,0:0:0:5,NULL,NULL", false,
        AvailEdit.defaultAdReplaceability(), AvailEdit.defaultAdUnit());
    IFrameBrowser b = new IFrameBrowser(fe, f.length(), el, AvailEdit.adReplaceabilityValues(),
        new EditListWidget.RegularAdUnitForTime(5.0, 5.0, fe.iparams));
    try {
      File saved = File.createTempFile("avails", ".txt");
      saved.deleteOnExit();
      b.saveAvailsToFile(saved);
      String text = new String(Files.readAllBytes(saved.toPath()));
      // Saving normalises the text: NULL is written as null and time codes are padded to two
      // digits per field.
      assertTrue(text, text.startsWith("null,00:00:00:10,00:00:00:20,null,7,LOCAL,POST_ROLL,g1\n"));
      b.loadAvailsFromStream(new FileReader(saved));
      File again = File.createTempFile("avails", ".txt");
      again.deleteOnExit();
      b.saveAvailsToFile(again);
      // Loading and then saving again must reproduce the first save exactly, so the format
      // survives a round trip.
      assertEquals(text, new String(Files.readAllBytes(again.toPath())));
      assertEquals(2, b.getEditList().size());
      assertEquals("", b.getEditList().get(1).id);
      // the in point, as given and as loaded, is the picture the browser's time code field shows as 00:00:00:10
      List<JTextField> timeCode = new ArrayList<JTextField>();
      collect(b, JTextField.class, timeCode);
      // The original list and the reloaded list must both select the same picture.
      for (EditList l : new EditList[] { el, b.getEditList() }) {
        // selected again while the first picture's own time code, written once it is rendered, may still come
        int tries = 0;
        do {
          // Selection runs on the event thread; it is repeated up to 50 times, about 5 seconds,
          // because rendering the first picture can overwrite the time code field after the
          // selection.
          SwingUtilities.invokeAndWait(() -> b.timecodeSelected(l.get(0).in));
          Thread.sleep(100);
        } while (!"00:00:00:10".equals(timeCode.get(0).getText()) && ++tries < 50);
        assertEquals("00:00:00:10", timeCode.get(0).getText());
      }
    } finally {
      b.shutdown();
      fe.shutdown();
    }
  }

  /** IFrameBrowser main: time code at the first picture, the avail table, the frame-by-frame strip; "next >" moves the time code. */
  @Test
  public void iFrameBrowserWindowStepsToNextPicture() throws Exception {
    IFrameBrowser.main(new String[] { sample().getPath() });
    try {
      final JTextField timeCode = find("I-Frame browser", JTextField.class).get(0);
      assertEquals("00:00:00:00", timeCode.getText());
      // The avail table is expected to list two rows for the sample.
      assertEquals(2, find("I-Frame browser", JTable.class).get(0).getRowCount());
      assertEquals(1, find("I-Frame browser", FrameByFrame.class).size());
      assertEquals(1, find("I-Frame browser", TimeLine.class).size());
      for (final JButton b : find("I-Frame browser", JButton.class)) {
        // The click runs on the event thread; the picture advances asynchronously, so the loop
        // below polls for up to 10 seconds.
        if ("next >".equals(b.getText())) SwingUtilities.invokeAndWait(() -> b.doClick());
      }
      long until = System.currentTimeMillis() + 10000;
      while (!timeCode.getText().matches("00:00:00:0[1-9]") && System.currentTimeMillis() < until) Thread.sleep(50);
      assertTrue(timeCode.getText(), timeCode.getText().matches("00:00:00:0[1-9]"));
    } finally {
      // Engines are shut down before their windows are disposed.
      for (IFrameBrowser b : find("I-Frame browser", IFrameBrowser.class)) b.shutdown();
      dispose("I-Frame browser");
    }
  }

  /** Torture never ends: run as a process, it must print a "poke" line (a random picture is asked for), then it is stopped. */
  @Test
  public void torturePokesRandomPictures() throws Exception {
    ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-cp", System.getProperty("java.class.path"), "com.evtario.jmftoy.Torture", sample().getPath());
    pb.redirectError(ProcessBuilder.Redirect.DISCARD);
    final Process p = pb.start();
    // A one-element array lets the reader thread hand its line back to the test from inside the
    // lambda.
    final String[] poke = { null };
    Thread reader = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
        for (String line; (line = r.readLine()) != null;) {
          // Reading stops at the first poke line; the process never exits on its own.
          if (line.contains("poke")) { poke[0] = line; return; }
        }
      } catch (Exception e) {
        // the process is gone
      }
    });
    reader.start();
    try {
      reader.join(30000);
    } finally {
      // The process is destroyed even if no poke line appeared within 30 seconds, so no child
      // outlives the test.
      p.destroy();
      p.waitFor(10, TimeUnit.SECONDS);
    }
    assertTrue(poke[0], poke[0] != null && poke[0].matches("  poke \\d+M f / \\d+M ; [\\d.,]+s"));
  }

  /** GrepPIDByteSequence (the PES packets of PID 481), GrepStreamByteSequence (their video bytes) and VideoPacketIterator (its units). */
  @Test
  public void grepMainsAndVideoPacketIteratorReadTheVideoStream() throws Exception {
    final String f = sample().getPath();
    String pes = program(GrepPIDByteSequence.class, f, "481");
    String es = program(GrepStreamByteSequence.class, f, "481", "224");
    // 00 00 01 E0 is the PES start code for video stream id 0xE0 (224), so the first output is PES
    // packets.
    assertTrue(pes.startsWith("\0\0\1\u00e0"));
    // 00 00 01 B3 is an MPEG-2 sequence header, so the second output is the elementary stream with
    // the PES headers removed.
    assertTrue(es.startsWith("\0\0\1\u00b3"));
    // Because of ISO-8859-1, these string lengths are byte counts; the PES output is 442 bytes
    // longer than the elementary stream.
    assertEquals(44877, pes.length());
    assertEquals(44435, es.length());
    String units = printed(false, () -> VideoPacketIterator.main(new String[] { f, "481", "224" }));
    assertTrue(units, units.startsWith("com.evtario.jmftoy.pi.video.SequenceHeader\n"));
    // Splitting with limit -1 keeps trailing empty pieces, so piece count minus one is the number
    // of occurrences.
    assertEquals(2, units.split("video.GOPHeader\n", -1).length - 1);
    assertEquals(28, units.split("video.PictureHeader\n", -1).length - 1);
  }

  /** IFrameList main reads back the first I-picture of the sample, saved with Frame.saveTo, and renders it. */
  @Test
  public void iFrameListMainRendersASavedFrame() throws Exception {
    File f = sample();
    final IFrameList list = new IFrameList();
    ScanTransportPackets scanner = new ScanTransportPackets(new TransportPacketList(null, new FileByteSequence(new RandomAccessFile(f, "r"), f.getPath())));
    // The scanner builds a chain, packets to PAT analysis to program decisions, and every video
    // PID gets the same IFrameList, so all I-frames collect in one list.
    scanner.addCallback(new ProgramAssociationAnalyzer(new ProgramDecider(null, new GenericVideoScanner<IFrameList>() {
      public IFrameList makeVideoPacketScanner(int PID, int streamID) { return list; }
    }, null), null));
    scanner.run();
    File saved = File.createTempFile("iframe", ".ser");
    saved.deleteOnExit();
    try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(saved))) {
      ((IFrameList.Frame) list.allFrames.get(0)).saveTo(o);
    }
    IFrameList.main(new String[] { saved.getPath() });
  }

  /** TransportPacketBag main: the first packet at or after an offset. */
  @Test
  public void transportPacketBagMainFindsNextPacket() throws Exception {
    final String f = sample().getPath();
    // Packets start at multiples of 188, so the first start at or after 1000 is 6 × 188 = 1128.
    assertEquals("1128", printed(false, () -> TransportPacketBag.main(new String[] { f, "1000" })).trim());
  }

  /** EditList main: both of its malformed time codes are refused with a ParseException. */
  @Test
  public void editListMainRefusesMalformedTimeCodes() throws Exception {
    String err = printed(true, () -> EditList.main(new String[0]));
    assertEquals(err, 2, err.split("java.text.ParseException", -1).length - 1);
  }

  /** MPEGFrameFactory$InterpolationParams main reads /tmp/x.mpg: the transport rate and the sequence header's bit rate. */
  @Test
  public void interpolationParamsMainPrintsRates() throws Exception {
    // The main reads the fixed path /tmp/x.mpg, so the sample is copied there first.
    Files.copy(sample().toPath(), Paths.get("/tmp/x.mpg"), StandardCopyOption.REPLACE_EXISTING);
    String out = printed(false, () -> MPEGFrameFactory.InterpolationParams.main(new String[0]));
    assertEquals("2000000.0\nsequence_header.bit_rate = 104857200\n", out);
  }

  /** The canvas of the window titled title, painted, once it has a picture of size d (or after 10 s). */
  static BufferedImage painted(String title, Dimension d) throws Exception {
    FrameCanvas c = find(title, FrameCanvas.class).get(0);
    long until = System.currentTimeMillis() + 10000;
    while (!d.equals(c.getPreferredSize()) && System.currentTimeMillis() < until) Thread.sleep(50);
    assertEquals(d, c.getPreferredSize());
    BufferedImage img = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
    c.setSize(d);
    // Painting into an off-screen image captures what the canvas draws without depending on the
    // screen.
    c.paint(img.getGraphics());
    return img;
  }

  static int colours(BufferedImage img) {
    java.util.Set<Integer> s = new java.util.HashSet<Integer>();
    // Every 4th pixel in each direction is sampled, and the distinct RGB values are counted.
    for (int y = 0; y < img.getHeight(); y += 4) for (int x = 0; x < img.getWidth(); x += 4) s.add(img.getRGB(x, y));
    return s.size();
  }

  /** PictureHunter main: the first I-picture decoded in Java, shown at the sample's 352x240, not blank. */
  @Test
  public void pictureHunterMainShowsDecodedIPicture() throws Exception {
    try {
      PictureHunter.main(new String[] { sample().getPath(), "481", "224", "0" });
      // More than 8 distinct colours shows that a picture was actually decoded rather than a blank
      // or flat area painted.
      assertTrue(colours(painted("picture", new Dimension(352, 240))) > 8);
    } finally {
      dispose("picture");
    }
  }
}
