/*
 * Displays one Image that may still be loading and keeps its preferred size equal to the image's
 * size plus insets. setImage and imageUpdate both lead to sizeKnown, which lays the component out
 * again only when the preferred size has changed, and repacks the frame when the canvas is the
 * only thing in its content pane. paintComponent draws the image scaled down to fit the space
 * inside the insets.
 */
package com.evtario.jmftoy;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Paints one Image, centred, shrunk to fit when the component is smaller than the image. The
 * preferred size follows the image, which may arrive after the component is shown.
 */
public class FrameCanvas extends JComponent {
	/**
	 * Null means nothing is painted and the preferred size is only the insets.
	 */
	private Image image;

	public FrameCanvas() {
	}

	/**
	 * The image may still be loading; the canvas lays itself out again once its size is known.
	 */
	public void setImage(Image image) {
		this.image = image;
		sizeKnown();
		repaint();
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		Insets in = getInsets();
		// Image.getWidth returns -1 while the size is unknown, and passing this as the observer
		// makes AWT call imageUpdate once it is known; -1 is counted as 0 below.
		int w = (image == null) ? -1 : image.getWidth(this);
		int h = (image == null) ? -1 : image.getHeight(this);
		return new Dimension(Math.max(0, w) + in.left + in.right, Math.max(0, h) + in.top + in.bottom);
	}

	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		if (img == image && (flags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) != 0) {
			// imageUpdate may be called from an image-loading thread, so the layout work is moved
			// to the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					sizeKnown();
				}
			});
		}
		// super keeps repainting as more pixels arrive and decides whether observing continues.
		return super.imageUpdate(img, flags, x, y, w, h);
	}

	/**
	 * Preferred size at the last layout; it starts null, so the first sizeKnown always lays out.
	 */
	private Dimension laidOutFor;

	/**
	 * Re-lays out when the preferred size changes. A canvas that is a frame's whole content (as in
	 * a stand-alone picture viewer) also packs its frame, since that was packed before the image.
	 */
	private void sizeKnown() {
		Dimension d = getPreferredSize();
		if (d.equals(laidOutFor)) {
			return;
		}
		laidOutFor = d;
		revalidate();
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w instanceof RootPaneContainer && getParent() == ((RootPaneContainer) w).getContentPane()
				&& getParent().getComponentCount() == 1) {
			w.pack();
		}
	}

	protected void paintComponent(Graphics g) {
		if (image == null) {
			return;
		}
		int iw = image.getWidth(this);
		int ih = image.getHeight(this);
		// Nothing is drawn until both dimensions are known, which also keeps the scale division
		// below away from zero.
		if (iw <= 0 || ih <= 0) {
			return;
		}
		Insets in = getInsets();
		int cw = getWidth() - in.left - in.right;
		int ch = getHeight() - in.top - in.bottom;
		// Shrink, never enlarge: a 704x480 picture in a 352-wide canvas is drawn 352x240.
		double scale = Math.min(1.0, Math.min((double) cw / iw, (double) ch / ih));
		int dw = (int) (iw * scale);
		int dh = (int) (ih * scale);
		// Centred in the area inside the insets.
		g.drawImage(image, in.left + (cw - dw) / 2, in.top + (ch - dh) / 2, dw, dh, this);
	}
}
