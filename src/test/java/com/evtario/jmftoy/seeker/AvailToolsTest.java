package com.evtario.jmftoy.seeker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtario.jmftoy.AvailPlayer;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.IFrameBrowser;
import com.evtario.jmftoy.MPEGTransportDemux;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.PlugInManager;
import javax.swing.JTextArea;

import org.junit.Test;

/**
 * The avail editor's jobs and the seeker mains, on the small mpeg2.ts sample.
 */
public class AvailToolsTest {

  static File sample() throws Exception {
    File f = File.createTempFile("avail", ".ts");
    f.deleteOnExit();
    Files.copy(AvailToolsTest.class.getResourceAsStream("/streams/mpeg2.ts"), f.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    return f;
  }

  static MPEGFrameEngine engine(File f) throws Exception {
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
    assertTrue(out, out.matches("(?s).* last: 00:00:00:\\d\\d.*"));
  }

  /** PESHunter's two algorithms find the same PES packet (a video packet holding only an adaptation field is skipped). */
  @Test
  public void pesHunterAlgorithmsAgree() throws Exception {
    File f = sample();
    PESHunter h = new PESHunter(new TransportPacketBag(new FileByteSequence(new RandomAccessFile(f, "r"), f.getPath())), 481);
    long a = h.getPESPacketAfter2(100000).buffer.getLength();
    long b = h.getPESPacketAfter(100000).buffer.getLength();
    assertEquals(b, a);
    assertTrue(a > 6);
  }

  /** AvailPlayer: editor tab, then the player tab (JMF can't play a .ts: its error is shown), with the project's demux registered. */
  @Test
  public void availPlayerRegistersDemuxAndShowsJMFError() throws Exception {
    File f = sample();
    MPEGFrameEngine fe = engine(f);
    EditList el = AvailPlayer.parseRhino(fe.iparams, "0,0:0:0:10,0,0", false,
        AvailEdit.defaultAdReplaceability(), AvailEdit.defaultAdUnit());
    AvailPlayer ap = new AvailPlayer(fe, f.length(), el, new MediaLocator(f.toURI().toURL()),
        AvailEdit.adReplaceabilityValues(), new EditListWidget.RegularAdUnitForTime(5.0, 5.0, fe.iparams));
    try {
      assertEquals(2, ap.getTabCount());
      assertTrue(ap.getComponentAt(0) instanceof IFrameBrowser);
      assertTrue(((JTextArea) ap.getComponentAt(1)).getText().contains("NoPlayerException"));
      assertTrue(PlugInManager.getPlugInList(new Format("video.mpeg"), null, PlugInManager.DEMULTIPLEXER)
          .contains(MPEGTransportDemux.class.getName()));
      assertEquals(1, ap.getEditList().size());
    } finally {
      ap.shutdown();
    }
  }

  /** "save avails" then "load avails" give the same lines back. */
  @Test
  public void availsSaveAndLoadRoundTrip() throws Exception {
    File f = sample();
    MPEGFrameEngine fe = engine(f);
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
      assertTrue(text, text.startsWith("null,00:00:00:10,00:00:00:20,null,7,LOCAL,POST_ROLL,g1\n"));
      b.loadAvailsFromStream(new FileReader(saved));
      File again = File.createTempFile("avails", ".txt");
      again.deleteOnExit();
      b.saveAvailsToFile(again);
      assertEquals(text, new String(Files.readAllBytes(again.toPath())));
      assertEquals(2, b.getEditList().size());
      assertEquals("", b.getEditList().get(1).id);
    } finally {
      b.shutdown();
      fe.shutdown();
    }
  }
}
