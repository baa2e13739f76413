/*
 * Runs the multicast receiving tools over loopback unicast: a test opens a receiver, fills its
 * channel panel through sniffOn, streams mpeg2.ts to a free port with MulticastSender, then polls
 * the Swing components until the expected text or buffer contents appear. freePort, send, all and
 * await are shared helpers, and await bounds every wait at about 10 s. The capture tests stop
 * their receive loop by calling deactivate and then sending one more datagram, because the loop
 * only checks at the next datagram.
 */
package com.evtario.jmftoy.sniff;

import static org.junit.Assert.*;

import com.evtario.jmftoy.PacketBrowser;
import com.evtario.jmftoy.pi.MPEGTransportStream;
import com.evtario.jmftoy.streamer.MulticastSender;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The receiving jobs on loopback: SniffMulticast, MulticastCaptureBuffer and PacketBrowser's
 * File > "multicast capture", each fed by MulticastSender on 127.0.0.1 and a free port.
 */
public class SniffToolsTest {
	/**
	 * The path is relative to the working directory, not a classpath resource.
	 */
	static final String TS = "src/test/resources/streams/mpeg2.ts";

	@After
	public void disposeFrames() {
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the system choose a free port; the socket closes on return, so the
		// code under test can bind that number.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	static void send(int port) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(TS, "r")) {
			MulticastSender.streamOneFile(raf, new InetSocketAddress("127.0.0.1", port));
		}
	}

	/**
	 * Collects matches depth-first into the given list, including nested containers but not c
	 * itself.
	 */
	static <T> List<T> all(Container c, Class<T> k, List<T> into) {
		for (Component x : c.getComponents()) {
			if (k.isInstance(x)) into.add(k.cast(x));
			if (x instanceof Container) all((Container) x, k, into);
		}
		return into;
	}

	static void await(String what, BooleanSupplier cond) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, then asserts once more so a failure is reported
		// under the given name.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(what, cond.getAsBoolean());
	}

	/** Fills the visible channel panel with 127.0.0.1, the port and lo, and presses Sniff. */
	static void sniffOn(int port) throws Exception {
		SniffMulticast.ChannelPanel cp = null;
		// If several visible frames hold a channel panel, the last one found is used.
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f instanceof JFrame)
				for (SniffMulticast.ChannelPanel p : all(((JFrame) f).getContentPane(), SniffMulticast.ChannelPanel.class, new ArrayList<>()))
					cp = p;
		final SniffMulticast.ChannelPanel panel = cp;
		assertNotNull("channel panel", panel);
		// Text and selection are set on the event thread, and doClick runs Sniff within the same
		// call.
		SwingUtilities.invokeAndWait(() -> {
			panel.addr.setText("127.0.0.1");
			panel.port.setText("" + port);
			panel.iface.setSelectedItem("lo");
			for (AbstractButton b : all(panel, AbstractButton.class, new ArrayList<>()))
				if ("Sniff".equals(b.getText())) b.doClick();
		});
	}

	@Test(timeout = 30000)
	public void sniffMulticastShowsPATProgramMapAndVideoSize() throws Exception {
		int port = freePort();
		// As SniffMulticast.main, but with a daemon receive thread so the test ends by itself.
		SniffMulticast x = new SniffMulticast(InetAddress.getByName("127.0.0.1"), port, NetworkInterface.getByName("lo"));
		// The daemon receive thread means a loop that never ends cannot keep the JVM alive after
		// the test.
		Thread t = new Thread(x, "packet loop");
		t.setDaemon(true);
		t.start();
		JFrame fr = new JFrame("MPEG sniffer");
		fr.getContentPane().add(x);
		fr.pack();
		fr.setVisible(true);
		send(port);
		// The test waits on the video size, and the PAT and PMT are only checked after it appears.
		await("video size", () -> all(x, JTextArea.class, new ArrayList<>()).stream().anyMatch(a -> a.getText().startsWith("352x240")));
		assertEquals("program 1 in PID 480\n", x.PATreport.getText());
		String pmt = all(x.perProgram, JTextArea.class, new ArrayList<>()).get(0).getText();
		assertTrue(pmt, pmt.startsWith("program 1\nPCR pid 481\n481 : "));
		assertTrue(pmt, pmt.contains("\n482 : ") && pmt.contains("\n483 : "));
	}

	@Test(timeout = 30000)
	public void sniffMulticastSniffWithANewPortSwitchesToItAndReleasesTheOldPort() throws Exception {
		int oldPort = freePort(), newPort = freePort();
		SniffMulticast x = new SniffMulticast(InetAddress.getByName("127.0.0.1"), oldPort, NetworkInterface.getByName("lo"));
		Thread t = new Thread(x, "packet loop");
		t.setDaemon(true);
		t.start();
		JFrame fr = new JFrame("MPEG sniffer");
		fr.getContentPane().add(x);
		fr.pack();
		fr.setVisible(true);
		sniffOn(newPort);
		send(newPort);
		await("PAT on the new port", () -> "program 1 in PID 480\n".equals(x.PATreport.getText()));
		// Binding the old port again throws if the receiver still holds it, so this line is the
		// check that the old port was released.
		new DatagramSocket(oldPort, InetAddress.getByName("127.0.0.1")).close();
	}

	@Test(timeout = 30000)
	public void multicastCaptureBufferFillsWithTheDatagramsSent() throws Exception {
		int port = freePort();
		// A one-slot array lets the anonymous subclass hand the buffer out of its callback.
		MulticastCaptureBuffer[] built = new MulticastCaptureBuffer[1];
		// As MulticastCaptureBuffer.main, keeping the buffer that main discards.
		new MulticastCaptureBuffer.Kicker("225.1.2.69", 2580, "eth1") {
			public void builtBuffer(MulticastCaptureBuffer buf) { built[0] = buf; }
		};
		sniffOn(port);
		await("capture started", () -> built[0] != null);
		send(port);
		MulticastCaptureBuffer buf = built[0];
		byte[] file = Files.readAllBytes(Paths.get(TS));
		// Polls until every byte of the file has been captured, then spot-checks every 997th byte.
		// 997 divides neither 188 nor 1316, so the checked bytes fall at varying offsets within
		// packets.
		await("capture filled", () -> buf.bytesSoFar() == file.length);
		long n = buf.bytesSoFar();
		for (long i = 0; i < n; i += 997) assertEquals(file[(int) i], buf.getByte(i));
		// "stop capturing" ends the loop at the next datagram, which closes the buffer.
		buf.deactivate();
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new java.net.DatagramPacket(new byte[1316], 1316, new InetSocketAddress("127.0.0.1", port)));
		}
		buf.t.join(5000);
		// The datagram that ends the loop is still stored, so the final length is n + 1316.
		assertEquals(n + 1316, buf.getLength());
	}

	@Test(timeout = 30000)
	public void packetBrowserMulticastCaptureShowsTheCaptureAsATransportStream() throws Exception {
		int port = freePort();
		PacketBrowser.main(new String[] { "src/test/resources/streams/h264.ts" });
		Frame browser = null;
		// The browser is taken to be the frame with an AWT menu bar; if more than one has a menu
		// bar, the last one wins.
		for (Frame f : Frame.getFrames()) if (f.getMenuBar() != null) browser = f;
		MenuItem capture = browser.getMenuBar().getMenu(0).getItem(1);
		assertEquals("multicast capture", capture.getLabel());
		// An AWT MenuItem has no doClick, so its listeners are called directly with a synthetic
		// event.
		for (ActionListener l : capture.getActionListeners()) l.actionPerformed(new ActionEvent(capture, 0, ""));
		sniffOn(port);
		JTree tree = all((JFrame) browser, JTree.class, new ArrayList<>()).get(0);
		send(port);
		await("capture root", () -> tree.getModel().getRoot() instanceof MPEGTransportStream
				&& tree.getModel().getChildCount(tree.getModel().getRoot()) > 0);
		// fullBuffer is a private field, read through reflection to reach the buffer behind the
		// tree's root.
		java.lang.reflect.Field full = MPEGTransportStream.class.getDeclaredField("fullBuffer");
		full.setAccessible(true);
		Object buffer = full.get(tree.getModel().getRoot());
		assertTrue(buffer.getClass().getName(), buffer instanceof MulticastCaptureBuffer);
		MulticastCaptureBuffer buf = (MulticastCaptureBuffer) buffer;
		assertTrue(buf.bytesSoFar() > 0);
		buf.deactivate();
		// The extra datagram lets the receive loop see the deactivation and end, so join can
		// return within its 5 s.
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new java.net.DatagramPacket(new byte[1316], 1316, new InetSocketAddress("127.0.0.1", port)));
		}
		buf.t.join(5000);
	}
}
