package com.evtario.jmftoy.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

/**
 * ValidateH264 runs the H.264 decoder command ldecod.exe from the PATH (tests put stubs/, with
 * its stand-in, on the PATH) and shows what it prints: stdout in the upper text area, stderr in
 * the lower one, each also kept in a log file next to the input.
 */
public class ValidateH264Test {

  private File dir;

  @After
  public void disposeWindowsAndFiles() {
    for (Frame f : Frame.getFrames())
      f.dispose();
    if (dir != null) {
      for (File f : dir.listFiles())
        f.delete();
      dir.delete();
    }
  }

  static void textAreas(Component c, List<JTextArea> out) {
    if (c instanceof JTextArea)
      out.add((JTextArea) c);
    if (c instanceof Container)
      for (Component k : ((Container) c).getComponents())
        textAreas(k, out);
  }

  /** Runs main on the file and waits until the decoder's report ends; returns {stdout pane, stderr pane}. */
  static String[] validate(File f, String lastLine) throws Exception {
    ValidateH264.main(new String[] { f.getPath() });
    List<JTextArea> areas = new ArrayList<JTextArea>();
    for (Frame fr : Frame.getFrames())
      if (fr.isDisplayable() && "validate H.264".equals(fr.getTitle()))
        textAreas(fr, areas);
    assertEquals(2, areas.size());
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
        && !areas.get(0).getText().contains(lastLine);)
      Thread.sleep(100);
    Thread.sleep(300); // stderr is copied by its own thread
    return new String[] { areas.get(0).getText(), areas.get(1).getText() };
  }

  static File copy(String resource, File dir, String name, int length) throws Exception {
    File f = new File(dir, name);
    try (InputStream in = ValidateH264Test.class.getResourceAsStream(resource)) {
      byte[] b = in.readAllBytes();
      Files.write(f.toPath(), length < 0 ? b : Arrays.copyOf(b, length));
    }
    return f;
  }

  /**
   * A transport stream: its H.264 is extracted to .h264 and the decoder's report is shown and
   * logged (the sample's 46 whole pictures of 320x240; its last picture is cut by the sample's end).
   */
  @Test(timeout = 40000)
  public void transportStreamIsExtractedAndTheDecoderReportShown() throws Exception {
    dir = Files.createTempDirectory("validate").toFile();
    File ts = copy("/streams/h264.ts", dir, "h264.ts", -1);
    String[] panes = validate(ts, "\ndecoding ");
    assertTrue(panes[0], panes[0].contains("frames decoded: 46"));
    assertTrue(panes[0], panes[0].contains("picture size: 320x240"));
    assertEquals(80525, new File(dir, "h264.h264").length()); // the sample's H.264 PES payloads
    assertEquals(panes[0], new String(Files.readAllBytes(new File(dir, "h264.log").toPath())));
  }

  /** A .h264 file is decoded as given; a broken one (transport packets, not H.264) shows the decoder's complaints below and in .err. */
  @Test(timeout = 40000)
  public void brokenH264FileShowsTheDecoderComplaints() throws Exception {
    dir = Files.createTempDirectory("validate").toFile();
    File bad = copy("/streams/mpeg2.ts", dir, "bad.h264", 3000);
    String[] panes = validate(bad, "decoding FAILED");
    assertTrue(panes[0], panes[0].contains("decoding FAILED"));
    assertFalse(panes[1].isEmpty());
    assertEquals(panes[1], new String(Files.readAllBytes(new File(dir, "bad.err").toPath())));
    assertEquals(3000, bad.length());
    assertEquals(3, dir.list().length); // bad.h264, bad.log, bad.err: nothing extracted
  }

  /** Two files queued: the first is missing, so its tab shows why, and the second is still validated. */
  @Test(timeout = 40000)
  public void missingQueuedFileDoesNotStopTheQueue() throws Exception {
    dir = Files.createTempDirectory("validate").toFile();
    File ts = copy("/streams/h264.ts", dir, "h264.ts", -1);
    ValidateH264.main(new String[] { new File(dir, "missing.ts").getPath(), ts.getPath() });
    String all = "";
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
        && !all.contains("frames decoded: 46"); Thread.sleep(100)) {
      List<JTextArea> areas = new ArrayList<JTextArea>();
      for (Frame fr : Frame.getFrames())
        if (fr.isDisplayable() && "validate H.264".equals(fr.getTitle()))
          textAreas(fr, areas);
      all = "";
      for (JTextArea a : areas)
        all += a.getText();
    }
    assertTrue(all, all.contains("frames decoded: 46"));
    assertTrue(all, all.contains("java.io.FileNotFoundException: " + new File(dir, "missing.ts").getPath()));
  }
}
