/*
 * Changes the stream_id of PES packets on one PID from an old value to a new one, directly in the
 * given transport stream files. With four command-line arguments main walks the file's PES packets
 * through PESIterator2 and rewrites the matches. Otherwise a Swing panel collects the PID and both
 * IDs and lets the user pick files. The rewrite then runs on a separate thread, walking each
 * file's transport packets with a progress window and appending a count of rewritten IDs to the
 * panel's log. Files are opened read-write because the edit is made in place.
 */
package com.evtario.jmftoy.repair;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.PESIterator2;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.ElementaryPacketDecoder;
import com.evtario.jmftoy.pi.MPEGTransportPacket;
import com.evtario.jmftoy.pi.PESPacket;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.TransportPacketList;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Rewrites the stream ID of the PES packets carried on one PID,
 * replacing an old stream ID with a new one in place.
 */
public class SetStreamID extends JPanel {
  public SetStreamID() {
      GridBagLayout gbl;
      GridBagConstraints gbc;
      gbc = new GridBagConstraints();
      gbl = new GridBagLayout();
      setLayout(gbl);
      gbc.gridy = 0;
      gbc.fill = gbc.HORIZONTAL;
      add(new JLabel("video PID"),gbc);
      gbc.weightx = 1.0;
      wVpid = new JTextField("481");
      add(wVpid, gbc);
      gbc.weighty = 0;
      gbc.gridy++;
      add(new JLabel("old stream ID"), gbc);
      wOldStream = new JTextField("234");
      add(wOldStream, gbc);
      gbc.gridy++;
      add(new JLabel("new stream ID"), gbc);
      wNewStream = new JTextField("224");
      add(wNewStream, gbc);
      // The button spans both columns of the form.
      gbc.gridwidth = 2;
      gbc.fill = gbc.NONE;
      gbc.gridy++;
      JButton button = new JButton("pick files");
      add(button, gbc);
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          try {
            // All three fields are parsed before the file chooser opens, so a bad number shows the
            // error dialog and no file is touched.
            int pid = Integer.parseInt(wVpid.getText());
            int oldStream = Integer.parseInt(wOldStream.getText());
            int newStream = Integer.parseInt(wNewStream.getText());
            JFileChooser fc = new JFileChooser();
            fc.setMultiSelectionEnabled(true);
            int rval = fc.showDialog(SetStreamID.this, "Rewrite");
            if (rval == fc.APPROVE_OPTION)
              beginRewrite(fc.getSelectedFiles(), pid, oldStream, newStream);
          } catch (NumberFormatException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(SetStreamID.this,
              "bad integer (" + e.getLocalizedMessage() + ")",
              "bad integer",
              JOptionPane.ERROR_MESSAGE);
          }
        }
      });
      gbc.gridy++;
      gbc.weighty = 1;
      log = new JTextArea(24,80);
      add(log, gbc);
  }
  /**
   * Running on a new thread keeps the Swing event thread free while whole files are read.
   */
  private void beginRewrite(final File[] files,
      final int pid, final int oldStream, final int newStream)
  {
    Thread t = new Thread( new Runnable() {
        public void run() {
          rewrite(files, pid, oldStream, newStream);
        }
    }, "rewrite thread");
    t.start();
  }
  /**
   * Files are handled one after another, each with its own progress window and log line.
   */
  private void rewrite(File[] files,int pid,int oldStream,int newStream) {
    for (File f : files) {
      rewriteFile(f, pid, oldStream, newStream);
    }
  }
  private void rewriteFile(final File f,int pid,int oldStream,int newStream) {
    final int progressScale = 1000;
    final JProgressBar zoom = new JProgressBar(0,progressScale);
    final JFrame fr = new JFrame("rewriting " + f);
    Container p = fr.getContentPane();
    p.setLayout(new BorderLayout());
    p.add(zoom);
    p.add(new JLabel(f.getPath()), BorderLayout.NORTH);
    fr.pack();
    try {
      RandomAccessFile raf = new RandomAccessFile(f, "rw");
      final long flen = raf.length();
      TransportPacketList tpl = new TransportPacketList(
          null, new FileByteSequence(raf, f.getPath()));
      int count = 0;
      fr.setVisible(true);
      for (PacketInterpreter.Numbered pi : tpl) {
        if (pi instanceof MPEGTransportPacket) {
          MPEGTransportPacket pkt = (MPEGTransportPacket)pi;
          // Only packets that start a payload unit carry a PES header and its stream_id;
          // continuation packets on the PID are left alone.
          if (pkt.getPID() == pid && pkt.getPayloadUnitStartIndicator()) {
            try {
              // A payload that does not decode as a PES header throws DecodeException and is
              // skipped silently.
              ElementaryPacketDecoder dec = new ElementaryPacketDecoder(
                  pkt.decoder.getPayloadBuffer(), true);
              if (dec.getStreamID() == oldStream) {
                dec.setStreamID(newStream);
                count++;
              }
            } catch (DecodeException e) { }
          }
          // Example: a packet at byte 500,000 of a 2,000,000 byte file sets the bar to 250 of
          // 1000.
          int frac = (int)(progressScale * pkt.decoder.buffer.getTrueOffset(0) / flen);
          zoom.setValue(frac);
        }
      }
      appendLog("rewrote " + count + " stream IDs in " + f + "\n");
    } catch (IOException e) {
      e.printStackTrace();
      appendLog(e.getLocalizedMessage() + " while rewriting " + f + "\n");
      // The finally block still hides and disposes the progress window after this return.
      return;
    } finally {
      fr.setVisible(false);
      fr.dispose();
    }
  }
  private void appendLog(String msg) {
    // Inserting at the document length appends the message at the end of the log.
    log.insert(msg, log.getDocument().getLength());
  }
  protected JTextField wVpid, wNewStream, wOldStream;
  protected JTextArea log;
  /**
   * With arguments [file name] [vpid] [old stream id] [new stream id]
   * rewrites the file directly; otherwise opens the GUI.
   */
  public static void main(String[] argv) throws IOException {
    // Exactly four arguments selects the command-line mode; any other count opens the GUI.
    if (argv.length == 4) {
      String fname = argv[0];
      int pid = Integer.parseInt(argv[1]);
      int oldStream = Integer.parseInt(argv[2]);
      int newStream = Integer.parseInt(argv[3]);

      System.out.println(
          "in PID " + pid + " replace stream_id " 
          + oldStream + " with " + newStream + " .");
      RandomAccessFile raf = new RandomAccessFile(fname, "rw");
      TransportPacketList tpl = new TransportPacketList(
          null, new FileByteSequence(raf, fname));
      // The iterator yields the PES packets of the given PID; anything else it returns is reported
      // as "garbage".
      PESIterator2 piter = new PESIterator2(null, tpl, pid);
      while (piter.hasNext()) {
        PacketInterpreter.Numbered o = piter.next();
        if (o instanceof PESPacket) {
          PESPacket pes = (PESPacket)o;
          ElementaryPacketDecoder dec = pes.decoder;
          if (dec.getStreamID() == oldStream) {
            dec.setStreamID(newStream);
            // One dot is printed for each rewritten packet as a progress trace.
            System.out.print('.');
            System.out.flush();
          }
        } else {
          System.out.println("garbage");
        }
      }
    } else {
      JFrame fr = new JFrame("set stream ID");
      SetStreamID ssid = new SetStreamID();
      fr.getContentPane().add(ssid);
      fr.pack();
      fr.setVisible(true);
    }
  }
}
