/*
 * Shows a strip of scaled-down pictures from an MPEGFrameEngine around a chosen one and turns
 * clicks on them into listener calls. setCenter and every resize rebuild the frames and stamps
 * arrays by walking prev() and next() outward from the centre. paintComponent and clicked both
 * place slots from left() plus a pitch of stampWidth() + gap, so they agree on which picture lies
 * under a pixel. The rebuild, painting and click handling are all synchronized on the component,
 * so neither ever sees frames and stamps of different lengths.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.seeker.MPEGFrameEngine;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * A row of thumbnails of consecutive pictures: the current picture in the middle, framed, with its
 * neighbours in display order on either side, as many as the width holds. Clicking a neighbour
 * tells the listener, which normally makes it current through setCenter.
 */
public class FrameByFrame extends JComponent {
    /**
     * Called from the mouse handler with the clicked picture, never with the centre itself.
     */
    public static interface Listener {
        public void frameWindowClicked(MPEGFrameEngine.MPEGImageSource src);
    }

    /**
     * Only its pictureSize is read here, and every stamp's width and height come from it.
     */
    private final MPEGFrameEngine pSource;

    private final Listener listener;

    /**
     * Null until the first setCenter; until then recomputeStamps returns at once and the strip
     * stays empty.
     */
    private MPEGFrameEngine.MPEGImageSource center;

    /**
     * The pictures shown, left to right, and their thumbnails; the middle one is center. Holding
     * them here keeps the engine's softly linked neighbours alive while they are shown.
     */
    private MPEGFrameEngine.MPEGImageSource[] frames = new MPEGFrameEngine.MPEGImageSource[0];
    private Image[] stamps = new Image[0];

    /**
     * Space between stamps and the margin above and below them; the centre's red frame is drawn
     * one pixel into this margin.
     */
    int gap = 2;

    public FrameByFrame(MPEGFrameEngine pSource, Listener listener) {
        this.pSource = pSource;
        this.listener = listener;
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // A new width changes how many neighbours fit, so the arrays are rebuilt rather
                // than only repainted.
                recomputeStamps();
            }
        });
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only x matters, since all stamps share one row.
                clicked(e.getX());
            }
        });
    }

    public synchronized void setCenter(MPEGFrameEngine.MPEGImageSource src) {
        // Replaced under the lock and the strip is rebuilt at once, so the new centre is never
        // painted with the old neighbours.
        center = src;
        recomputeStamps();
    }

    /**
     * Room for five pictures; the layout may give more or less.
     */
    public Dimension getPreferredSize() {
        Insets x = getInsets();
        // The height is one stamp plus a gap above and below.
        return new Dimension(5 * (stampWidth() + gap) + x.left + x.right, stampHeight() + 2 * gap + x.top + x.bottom);
    }

    /**
     * Walks prev() and next() from the centre; the engine fills neighbours it has not decoded yet
     * in the background, and each thumbnail repaints as its picture arrives.
     */
    private synchronized void recomputeStamps() {
        if (center == null) {
            return;
        }
        Insets is = getInsets();
        int w = getWidth() - is.left - is.right;
        // An odd count, at least the centre: width 500 with 90-pixel stamps and gap 2 gives 5.
        int side = Math.max(0, (w / (stampWidth() + gap) - 1) / 2);
        // Holds side neighbours on each side plus the centre, so the centre's index is side.
        MPEGFrameEngine.MPEGImageSource[] newFrames = new MPEGFrameEngine.MPEGImageSource[2 * side + 1];
        Image[] newStamps = new Image[newFrames.length];
        newFrames[side] = center;
        // Filled outward from the centre, each slot asking its inner neighbour, so index 0 ends up
        // side steps before center.
        for (int i = side - 1; i >= 0; --i) {
            newFrames[i] = newFrames[i + 1].prev();
        }
        for (int i = side + 1; i < newFrames.length; ++i) {
            newFrames[i] = newFrames[i - 1].next();
        }
        for (int i = 0; i < newFrames.length; ++i) {
            // Each source is made into an Image through the component's createImage and scaled to
            // stamp size; drawing with this as the observer repaints as pixels arrive.
            newStamps[i] = createImage(newFrames[i]).getScaledInstance(stampWidth(), stampHeight(), Image.SCALE_FAST);
        }
        // Both arrays are replaced together inside the synchronized method.
        frames = newFrames;
        stamps = newStamps;
        repaint();
    }

    private synchronized void clicked(int x) {
        Insets is = getInsets();
        // The slot comes from the pitch; with left() 10, no inset and a pitch of 92, x 200 gives
        // (200 - 10) / 92 = 2.
        int i = (x - is.left - left()) / (stampWidth() + gap);
        // The first test is needed because integer division rounds toward zero, so a click a few
        // pixels left of the strip would otherwise land on slot 0.
        if (x < is.left + left() || i >= frames.length || frames[i] == center) {
            return;
        }
        listener.frameWindowClicked(frames[i]);
    }

    /**
     * Offset of the first thumbnail from the left inset, so the row is centred.
     */
    private int left() {
        Insets is = getInsets();
        int w = getWidth() - is.left - is.right;
        // Width 500 with five stamps at pitch 92 gives (500 - 460) / 2 = 20; when the stamps are
        // wider than the component the offset stays 0.
        return Math.max(0, (w - frames.length * (stampWidth() + gap)) / 2);
    }

    private int stampWidth() {
        // As in seeker.TimeWindowPictures: at most 64 pixels high, so 720x480 gives 90x60.
        int scale = (pSource.pictureSize.height - 1) / 64;
        // Width is divided by the same factor as height, which keeps the picture's aspect ratio.
        return pSource.pictureSize.width / (scale + 1);
    }

    private int stampHeight() {
        // Same divisor as stampWidth, so the two stay in proportion.
        int scale = (pSource.pictureSize.height - 1) / 64;
        return pSource.pictureSize.height / (scale + 1);
    }

    protected synchronized void paintComponent(Graphics g) {
        Insets is = getInsets();
        int x = is.left + left();
        for (int i = 0; i < stamps.length; ++i) {
            // Drawn half a gap into its slot and gap below the top inset.
            g.drawImage(stamps[i], x + gap / 2, is.top + gap, this);
            // Identity comparison: the centre is the very object passed to setCenter.
            if (frames[i] == center) {
                g.setColor(Color.RED);
                // The rectangle lies one pixel outside the stamp on every side.
                g.drawRect(x, is.top + gap - 1, stampWidth() + 1, stampHeight() + 1);
            }
            x += stampWidth() + gap;
        }
    }
}
