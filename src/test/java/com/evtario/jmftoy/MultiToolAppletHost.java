/*
 * Puts MultiToolApplet in a Swing frame. show calls the applet's init and then start before it
 * adds the applet, packs and shows the frame. main only sets exit-on-close on the frame that show
 * returns.
 */
package com.evtario.jmftoy;

import javax.swing.JFrame;

/**
 * Example: plays the applet host's part for MultiToolApplet, which Java 17 no longer has a host
 * for. It creates the applet, calls init and start, and shows it in a frame.
 *
 *   java -cp target/jmftoy.jar:target/test-classes com.evtario.jmftoy.MultiToolAppletHost
 */
public class MultiToolAppletHost {
	public static JFrame show() {
		MultiToolApplet applet = new MultiToolApplet();
		applet.init();
		applet.start();
		JFrame frame = new JFrame("MultiToolApplet");
		frame.getContentPane().add(applet);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	public static void main(String[] argv) {
		// Set after show returns, so only a run from main ends the JVM when the window closes;
		// callers of show keep JFrame's default close behaviour.
		show().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
}
