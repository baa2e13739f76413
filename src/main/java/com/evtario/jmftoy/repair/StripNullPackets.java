/*
 * Copies a transport stream packet by packet, leaving out every packet whose PID is 0x1fff, to the
 * second argument or a derived output name. A progress window is shown when a display is
 * available. On a headless system the progress bar and label stay null and the copy runs without
 * them. Errors are shown in an ExceptionPanel, and both files are closed in a finally block.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.AbstractByteSequence;
import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.MPEGTransportPacketDecoder;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class StripNullPackets {
  public static void main(String[] argv) throws IOException {
    if (argv.length != 1 && argv.length != 2) {
      System.err.println(
          "Usage:\n"+
          "  java " + StripNullPackets.class.getName()
          + " infile [ outfile ]");
      return;
    }

    String ifname = argv[0];
    String ofname = argv.length < 2 ? Util.outputFilenameFor(ifname) : argv[1];
    RandomAccessFile raf = new RandomAccessFile(ifname, "r");
    OutputStream ostr = new FileOutputStream(ofname);
    // These stay null if the window cannot be built, so every later use checks for null.
    JProgressBar progress = null;
    JLabel topLabel = null;
    try {
      JFrame fr = new JFrame();
      JPanel p = new JPanel(new BorderLayout());
      p.add(topLabel = new JLabel("copying " + ifname + " to " + ofname + " without NULL transport packets"),
          BorderLayout.NORTH);
      progress = new JProgressBar(0, 10000);
      p.add(progress, BorderLayout.CENTER);
      p.add(new JLabel("input file is " + raf.length() + " bytes"), BorderLayout.SOUTH);
      fr.getContentPane().add(p);
      fr.pack(); fr.setVisible(true);
    } catch (HeadlessException e) {
      e.printStackTrace();
    }
    try {
      FileByteSequence fbs = new FileByteSequence(raf, ifname);
      TransportPacketBag bag = new TransportPacketBag(fbs);
      // Starts empty and is reallocated only when a packet's length differs from the previous one,
      // so equal-sized packets share one array.
      byte[] buffer = new byte[0];
      for (MPEGTransportPacketDecoder decoder : bag) {
        ByteSequence src = decoder.buffer;
        // 0x1fff is the PID of NULL transport packets
        if (0x1fff != decoder.getPID()) {
          if (buffer.length != src.getLength()) buffer = new byte[(int)src.getLength()];
          AbstractByteSequence.fullRead(src, buffer);
          ostr.write(buffer);
        }
        if (null != progress) {
          // Example: a packet at byte 94,000 of a 188,000 byte file sets the bar to 5000 of 10000.
          long pr = progress.getMaximum() * src.getTrueOffset(0) / fbs.getLength();
          progress.setValue((int)pr);
        }
      }
      if (null != topLabel) topLabel.setText("completed " + ofname);
    } catch (IOException e) {
      if (null != topLabel) topLabel.setText(e.getMessage());
      popupExceptionPanel(e);
    } catch (RuntimeException e) {
      if (null != topLabel) topLabel.setText(e.getMessage());
      popupExceptionPanel(e);
    } finally {
      // Both files are closed whether the copy finished or failed.
      ostr.close();
      raf.close();
    }
  }
  public static void popupExceptionPanel(Throwable e) {
    ExceptionPanel ep = new ExceptionPanel();
    ep.addException(e);
    ep.popUp();
  }
}
