/*
 * Captures UDP datagrams from a socket into a growing ScanningByteSequence on a background thread.
 * It appends each datagram's bytes until the stop button is pressed, maxBytes is reached or a
 * receive fails, and then closes the sequence. Kicker shows a SniffMulticast channel panel; when
 * that panel fires, it takes the socket, starts a capture buffer, passes the buffer to builtBuffer
 * on a separate thread and hides the panel's frame.
 */
package com.evtario.jmftoy.sniff;

import com.evtario.jmftoy.ByteArraySequence;
import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.analysis.ScanningByteSequence;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class MulticastCaptureBuffer extends ScanningByteSequence implements Runnable
{
  private final DatagramSocket sock;
  Thread t;
  /**
   * The flag is checked only between receives, so a receive that is blocked keeps waiting until
   * one more datagram arrives.
   */
  private boolean deactivated=false;
  /**
   * A null value means no limit. The length is checked before each receive, so the last datagram
   * can carry the total past the cap; for example, a 4096-byte datagram arriving at length 999,999
   * leaves 1,004,095 bytes.
   */
  Long maxBytes=1000000L;
  public MulticastCaptureBuffer(DatagramSocket sock) {
    this.sock=sock;
    // The thread is created here but only runs once start() is called; the constructor also shows
    // the stop window.
    t=new Thread(this,"multicast scanner :"+sock.getPort());
    JFrame fr=buildStopPane(sock.getLocalPort());
    fr.pack();
    fr.setVisible(true);
  }
  private JFrame buildStopPane(int port) {
    JFrame fr=new JFrame("scanning...");
    Box p=Box.createVerticalBox();
    p.add(new JLabel("port "+port));
    JButton b=new JButton("stop capturing");
    b.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) { deactivate(); }
    });
    p.add(b);
    fr.getContentPane().add(p);
    return fr;
  }
  public void start() {
    System.out.println("launching thread");
    t.start();
  }
  public void deactivate() { deactivated=true; }
  public void run() {
    System.out.println("begin packet scanning loop");
    try {
      int sz=4096;
      // A single packet object with a 4096-byte array is reused for every receive; DatagramSocket
      // truncates any longer datagram to that size.
      DatagramPacket pkt=new DatagramPacket(new byte[sz],sz);
      while (!deactivated&&(maxBytes==null||this.length<maxBytes)) {
        sock.receive(pkt);
        this.add(new ByteArraySequence(pkt.getData(),0,pkt.getLength(),true));
      }
    } catch (IOException x) {
      x.printStackTrace();
    } finally {
      // close runs on every exit from the loop, whether it was stopped, capped or ended by an
      // exception.
      close();
    }
  }
  public static void main(String[] argv) {
    // Opens the channel panel with preset address, port and interface; the callback here does
    // nothing with the buffer.
    new Kicker("225.1.2.69",2580,"eth1") {
      public void builtBuffer(MulticastCaptureBuffer buf) { }
    };
  }
  /** opens a channel panel and, when it fires, starts a capture buffer on its socket */
  public static abstract class Kicker implements ActionListener
  {
    SniffMulticast.ChannelPanel p;
    public Kicker(String startAddr, int startPort, String startInterface) {
      p=jigger("multicast capture buffer",startAddr,startPort,startInterface,this);
    }
    public void actionPerformed(ActionEvent actionEvent) {
      try {
        DatagramSocket s=p.getSocket();
        final MulticastCaptureBuffer mb=new MulticastCaptureBuffer(s);
        mb.start();
        // builtBuffer runs on its own thread, so it can block without holding the Swing event
        // thread; its exceptions are shown in an ExceptionPanel.
        new Thread(new Runnable(){
          public void run() {
            try {
              builtBuffer(mb);
            } catch (Exception x) {
              ExceptionPanel.jigger("boom").addException(x);
            }
          }
        },"switch buffer").start();
        JOptionPane.getFrameForComponent(p).setVisible(false);
      } catch (Exception x) {
        ExceptionPanel.jigger("boom").addException(x);
      }
    }
    public abstract void builtBuffer(MulticastCaptureBuffer buf) throws Exception;
  }
  /**
   * Shows the channel panel in a new frame and returns it, so the caller can later read its socket
   * and hide its frame.
   */
  private static SniffMulticast.ChannelPanel jigger(String title, String startAddr, int startPort, String startInterface, ActionListener callback)
  {
    JFrame fr=new JFrame(title);
    SniffMulticast.ChannelPanel panel=new SniffMulticast.ChannelPanel(startAddr,startPort,startInterface,callback);
    fr.getContentPane().add(panel);
    fr.pack();
    fr.setVisible(true);
    return panel;
  }
}
