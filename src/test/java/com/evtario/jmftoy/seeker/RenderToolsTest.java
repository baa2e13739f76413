/*
 * Runs the picture-showing tools on the mpeg2.ts sample and checks what ends up on screen by
 * searching the open AWT frames for the tools' components. sample copies the resource into a temp
 * file because the tools take a file path. find and findInFrames walk component trees depth-first
 * to reach a tool's panel, tab pane or image. Each test calls a tool's main or a parser, then
 * inspects the window it opened, and @After disposes every frame so a later search meets only new
 * windows. paintedStamps widens a strip and scans one pixel row of an offscreen paint to count the
 * pictures drawn.
 */
package com.evtario.jmftoy.seeker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.evtario.jmftoy.ByteArraySequence;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs that show pictures from the native renderer "render" (the stand-in built from
 * stubs/render.c; tests run with -Djava.library.path set to its directory), on the small
 * mpeg2.ts sample: MPEG-2 video on PID 481, stream id 0xE0, 352x240.
 */
public class RenderToolsTest {

  static final int PID = 481, STREAM_ID = 0xE0;

  static File sample() throws Exception {
    File f = File.createTempFile("render", ".ts");
    f.deleteOnExit();
    // REPLACE_EXISTING is needed because createTempFile has already made the empty file, and
    // Files.copy would otherwise throw FileAlreadyExistsException.
    Files.copy(RenderToolsTest.class.getResourceAsStream("/streams/mpeg2.ts"), f.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    return f;
  }

  @After
  public void disposeWindows() {
    // Frames left open would be found again by findInFrames in the next test, so every frame is
    // disposed after each test.
    for (Frame f : Frame.getFrames())
      f.dispose();
  }

  /**
   * Depth-first search that checks the component itself before its children, in getComponents
   * order, and returns the first match or null when the subtree has none.
   */
  static <T> T find(Class<T> type, Component c) {
    if (type.isInstance(c))
      return type.cast(c);
    if (c instanceof Container)
      for (Component k : ((Container) c).getComponents()) {
        T t = find(type, k);
        if (t != null)
          return t;
      }
    return null;
  }

  static <T> T findInFrames(Class<T> type) {
    for (Frame f : Frame.getFrames()) {
      T t = find(type, f);
      // Frame.getFrames also lists frames that were already disposed, such as those from earlier
      // tests, so only a displayable frame's match counts.
      if (t != null && f.isDisplayable())
        return t;
    }
    return null;
  }

  /** TestPlay (MultiTool): the window paints the decoded pictures at the stream's size and the elapsed time is printed. */
  @Test(timeout = 30000)
  public void testPlayPaintsDecodedPicturesAndPrintsElapsedTime() throws Exception {
    // System.out is swapped for a buffer so the elapsed-time line can be checked, and the finally
    // block restores it even if main throws.
    PrintStream old = System.out;
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bo, true));
    try {
      TestPlay.main(new String[] { sample().getPath() });
    } finally {
      System.setOut(old);
    }
    // matches must cover the whole output, so main may print nothing but digits, "ms elapsed" and
    // trailing whitespace.
    assertTrue(bo.toString(), bo.toString().matches("(?s)\\d+ms elapsed\\s*"));
    TestPlay tp = findInFrames(TestPlay.class);
    assertNotNull(tp.img);
    ImageIcon shown = new ImageIcon(tp.img);
    assertEquals(352, shown.getIconWidth());
    assertEquals(240, shown.getIconHeight());
  }

  /** MPEG2GOP main (4 arguments): a tab per rendered picture of two GOPs, each at the sequence header's size. */
  @Test(timeout = 30000)
  public void mpeg2GOPMainShowsOnePicturePerFrameOfTwoGOPs() throws Exception {
    File f = sample();
    VideoPacketIterator it = VideoPacketIterator.for_(f.getPath(), PID, STREAM_ID, 0);
    MPEG2GOP g1 = MPEG2GOP.parse(it);
    // nextFrom reads on from the same iterator, so g2 is the GOP that follows g1; main is expected
    // to show both.
    MPEG2GOP g2 = g1.nextFrom(it);
    GOP.Buffer[] pictures = g1.render();
    assertEquals(g1.frameCount(), pictures.length);
    assertNotSame(pictures[0], pictures[1]); // not the "dynamic link error" billboard, one Buffer in every slot
    assertEquals(new java.awt.Dimension(352, 240), g1.frameSize());

    MPEG2GOP.main(new String[] { f.getPath(), "" + PID, "" + STREAM_ID, "0" });
    JTabbedPane tabs = findInFrames(JTabbedPane.class);
    assertEquals(g1.frameCount() + g2.frameCount(), tabs.getTabCount());
    // Tab titles have the form "#index @offset", where the offset is the first frame's position at
    // its picture header.
    assertEquals("#0 @" + g1.getOrderedFrame(0).trueOffsetAtPictureHeader(), tabs.getTitleAt(0));
    for (int i = 0; i < tabs.getTabCount(); i++) {
      ImageIcon icon = (ImageIcon) ((JLabel) tabs.getComponentAt(i)).getIcon();
      assertEquals(352, icon.getIconWidth());
      assertEquals(240, icon.getIconHeight());
    }
  }

  /** MPEG2GOP without GOP headers (they are optional): the sample with every 00 00 01 B8 made a user data start code. */
  @Test(timeout = 30000)
  public void mpeg2GOPWithoutGOPHeaderGivesFirstRenderablePTS() throws Exception {
    byte[] ts = Files.readAllBytes(sample().toPath());
    // The bound i + 3 < length keeps all four compared bytes inside the array; every match is
    // rewritten in place to 00 00 01 B2.
    for (int i = 0; i + 3 < ts.length; i++)
      if (ts[i] == 0 && ts[i + 1] == 0 && ts[i + 2] == 1 && ts[i + 3] == (byte) 0xB8)
        ts[i + 3] = (byte) 0xB2;
    // The parser reads from the edited bytes in memory rather than from a file.
    MPEGFrameFactory.MPEG2Parser parser = new MPEGFrameFactory.MPEG2Parser(new TransportPacketBag(new ByteArraySequence(ts)), PID, STREAM_ID);
    GOP g = parser.parse(parser.vpiFor(0));
    assertEquals(g.firstPTS(), g.firstRenderablePTS());
  }

  /**
   * H264GOP on an open GOP of 4-slice pictures (h264-open-gop-4slices.ts: PID 0x100, starting at a
   * non-IDR I picture followed by a leading B picture): the leading B is dropped whole, so every
   * frame keeps its own 4 slices.
   */
  @Test(timeout = 30000)
  public void h264GOPDropsAllSlicesOfALeadingBPicture() throws Exception {
    TransportPacketBag bag = new TransportPacketBag(new ByteArraySequence(
        Files.readAllBytes(Paths.get(RenderToolsTest.class.getResource("/streams/h264-open-gop-4slices.ts").toURI()))));
    MPEGFrameFactory.H264Parser parser = new MPEGFrameFactory.H264Parser(bag, 0x100, STREAM_ID);
    H264GOP g = (H264GOP) parser.parse(parser.vpiFor(0));
    int frames = 0;
    // frames is incremented after each next(), so it ends as the number of frames checked.
    for (Iterator<H264GOP.Frame> it = g.framesInTemporalOrder(); it.hasNext(); frames++)
      assertEquals(4, it.next().slices.size());
    assertTrue(frames >= 3);
  }

  /**
   * Widens the strip to 900 pixels and waits until each of its 900 / (88 + 2) = 10 stamp slots
   * shows a picture (88x60 stamps of 352x240, gap 2); returns the number of stamps painted (runs of
   * painted pixels across the middle row that are not the white of the "dynamic link error" billboard).
   */
  static int paintedStamps(TimeWindowPictures twp) throws Exception {
    Frame fr = (Frame) javax.swing.SwingUtilities.getWindowAncestor(twp);
    int runs = 0;
    // Polls for up to 20 s until 10 runs are seen; Thread.sleep sits in the update clause, so a
    // pass that only resizes and continues still waits 200 ms.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && runs != 10; Thread.sleep(200)) {
      if (twp.getWidth() != 900) { // the window may still be settling from pack()
        javax.swing.SwingUtilities.invokeAndWait(() -> {
          fr.setSize(900, fr.getHeight());
          fr.validate();
        });
        continue;
      }
      BufferedImage bi = new BufferedImage(twp.getWidth(), twp.getHeight(), BufferedImage.TYPE_INT_ARGB);
      // Painting runs on the event thread, and invokeAndWait returns only after the offscreen
      // image is complete.
      javax.swing.SwingUtilities.invokeAndWait(() -> twp.paint(bi.getGraphics()));
      runs = 0;
      boolean in = false;
      for (int x = 0; x < bi.getWidth(); x++) {
        int rgb = bi.getRGB(x, bi.getHeight() / 2);
        // The new ARGB image starts with every pixel at zero alpha, so a pixel counts as painted
        // when something drew over it and it is not opaque white. Runs are counted on
        // unpainted-to-painted transitions, so two stamps count as two only if some unpainted
        // pixel lies between them.
        boolean painted = (rgb >>> 24) != 0 && rgb != 0xFFFFFFFF;
        if (painted && !in)
          runs++;
        in = painted;
      }
    }
    return runs;
  }

  /** TimeWindowPictures main (a 0.5 s window; the sample lasts 0.93 s): once widened, a picture in every stamp slot. */
  @Test(timeout = 40000)
  public void timeWindowPicturesShowsAStripOfPictures() throws Exception {
    TimeWindowPictures.main(new String[] { sample().getPath(), "" + PID, "" + STREAM_ID, "0", "0.5" });
    TimeWindowPictures twp = findInFrames(TimeWindowPictures.class);
    // 352 / 88 = 4, and 240 / 4 = 60, so the strip's preferred height is one stamp tall.
    assertEquals(60, twp.getPreferredSize().height);
    assertEquals(10, paintedStamps(twp));
  }

  /** AdjustableTimeWindowPictures main: after its 3 s pause it sets the window and the strip shows pictures. */
  @Test(timeout = 40000)
  public void adjustableTimeWindowPicturesShowsPicturesOnceTheWindowIsSet() throws Exception {
    AdjustableTimeWindowPictures.main(new String[] { sample().getPath(), "" + PID, "" + STREAM_ID, "0", "0.5" });
    AdjustableTimeWindowPictures twp = findInFrames(AdjustableTimeWindowPictures.class);
    assertTrue(twp.chimpanzee());
    assertEquals(10, paintedStamps(twp));
  }
}
