/*
 * Draws a horizontal seek bar for a video whose DTS range comes from the interpolation parameters,
 * with time ticks, edit markers and a cursor at the current position. Timestamps map linearly onto
 * x across the slot between two insets, and the inverse mapping turns mouse positions back into
 * timestamps. Dragging or clicking updates the position and calls dragDTS on every listener, while
 * releasing the button updates it again and calls releaseDTS. setPosition moves the cursor without
 * notifying anyone.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.decoders.TimeStamp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

public class TimeLine extends JComponent
        implements MouseListener, MouseMotionListener
{
    /**
     * Current cursor timestamp; it is null until set, and no cursor is drawn while it is null.
     */
    protected TimeStamp position = null;

    public static interface Listener
    {
        public void releaseDTS(TimeStamp newPosition);
        public void dragDTS(TimeStamp newPosition);
    }
    /**
     * Holds Listener objects; adding and firing both lock on this list.
     */
    protected List listeners = new ArrayList();
    protected MPEGFrameFactory.IP iparams;
    /**
     * Pixels left blank at each end of the slot; the time range is spread over the width between
     * them.
     */
    protected int slotInset = 40;
    EditList edits;

    public static final Color EDIT_COLOR = new Color(0, 128, 0);

    public TimeLine(EditList editList, MPEGFrameFactory.IP iParams)
    {
        addMouseListener(this);
        addMouseMotionListener(this);
        edits = editList;
        iparams = iParams;
    }
    public Dimension getPreferredSize()
    {
        return new Dimension(100, 40);
    }

    protected void fireChangeListeners()
    {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            Listener listener = (Listener)iter.next();
            listener.releaseDTS(position);
        }
    }

    protected void fireDragListeners()
    {
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            Listener listener = (Listener)iter.next();
            listener.dragDTS(position);
        }
    }

    public void addListener(Listener l)
    {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public TimeStamp getPosition()
    {
        return position;
    }
    public void setPosition(TimeStamp dts)
    {
        position = dts;
        repaint(1);
    }

    public void paint(Graphics g)
    {
        int h = getHeight();
        int w = getWidth();

        int y = h/2;

        drawSlot(g, w, y);

        // Hour ticks, at 60*60*90000 ticks per hour on the 90 kHz DTS clock, are always drawn as
        // filled bars for each whole hour before lastDTS.
        for (int hour=1; iparams.firstDTS.plus(hour * 60L*60*90000).lt(iparams.lastDTS); ++hour) {
            long dts = hour * 60L*60*90000;
            int x = DTSDeltaToX(dts, w);
            g.fillRect(x, y-6, 2, 16);
        }
        // Finer ticks appear only when they would be at least 5 pixels apart. 54000000 is ten
        // minutes, 5400000 is one minute and 900000 is ten seconds, and each level is nested
        // inside the coarser one.
        if (5 <= (DTSDeltaToX(54000000, w) - DTSDeltaToX(0, w))) {
            for (int m10=1; iparams.firstDTS.plus(m10 * 10L*60*90000).lt(iparams.lastDTS); ++m10) {
                long dts = m10 * 10L*60*90000;
                int x = DTSDeltaToX(dts, w);
                g.drawLine(x, y-7, x, y+8);
            }
            if (5 <= (DTSDeltaToX(5400000, w) - DTSDeltaToX(0, w))) {
                for (int m=1; iparams.firstDTS.plus(m * 60L*90000).lt(iparams.lastDTS); ++m) {
                    long dts = m * 60L*90000;
                    int x = DTSDeltaToX(dts, w);
                    g.drawLine(x, y-4, x, y+5);
                }
                if (5 <= (DTSDeltaToX(900000, w) - DTSDeltaToX(0, w))) {
                    for (int s10=1; iparams.firstDTS.plus(s10 * 10L*90000).lt(iparams.lastDTS); ++s10) {
                        long dts = s10 * 10L*90000;
                        int x = DTSDeltaToX(dts, w);
                        g.drawLine(x, y-4, x, y);
                    }
                }
            }
        }

        drawEdits(g, w, y);

        drawCursor(w, g, h);
    }

    /**
     * Draws a three-pixel slot from slotInset to width-1-slotInset: a white top line, pink fill
     * and a black bottom line.
     */
    private void drawSlot(Graphics g, int w, int y)
    {
        int thickness=3;

        int y1=y - thickness / 2;
        int y2=y1 + thickness;

        g.setColor(Color.WHITE);
        int x1 = slotInset;
        int x2 = (w-1) - slotInset;
        g.drawLine(x1, y1, x2, y1);

        if (thickness > 1) {
            g.setColor(Color.PINK);
            g.fillRect(x1, y1+1, w-slotInset*2, thickness - 1);
        }

        g.setColor(Color.BLACK);
        g.drawLine(x1, y2, x2, y2);
    }

    private void drawEdits(Graphics g, int w, int y)
    {
        g.setColor(EDIT_COLOR);
        Iterator iter = edits.iterator();
        while (iter.hasNext()) {
            AvailEdit edit = (AvailEdit)iter.next();

            Polygon p = new Polygon();

            // Each edit gets a diamond above the slot at its in point. An edit with no out point
            // shows only that diamond, filled; otherwise one polygon runs from the in diamond to a
            // second diamond below the slot at the out point and is drawn as an outline.
            int x1 = DTStoX(edit.in, w);
            int gap=2;
            p.addPoint(x1, y - gap);
            p.addPoint(x1-2, y - (gap+2));
            p.addPoint(x1, y - (gap+4));
            p.addPoint(x1+2, y - (gap+2));
            p.addPoint(x1, y - gap);

            if (null == edit.out) {
                g.fillPolygon(p);
            } else {
                int x2 = DTStoX(edit.out, w);
                p.addPoint(x2, y + gap);
                p.addPoint(x2-2, y + gap + 2);
                p.addPoint(x2, y + gap+4);
                p.addPoint(x2+2, y + gap + 2);
                p.addPoint(x2, y + gap);
                g.drawPolygon(p);
            }
        }
    }

    private void drawCursor(int w, Graphics g, int h)
    {
        if (position == null)
            return;

        int x = DTStoX(position, w);

        // The sprite reports a size of -1 until it has loaded, so the plain black line is drawn
        // until both dimensions are known.
        if (candyPlum != null) {
            int blobWidth = candyPlum.getWidth(this);
            int blobHeight = candyPlum.getHeight(this);
            if (blobWidth >= 1 && blobHeight >= 1) {
                // Centers the sprite horizontally on the cursor and vertically in the component.
                g.drawImage(candyPlum, x-blobWidth/2, (h-blobHeight)/2, this);
                return;
            }
        }

        g.setColor(Color.BLACK);
        g.drawLine(x, 0, x, h-1);
    }

    private int DTStoX(TimeStamp dts, int width)
    {
        long dtsDelta = dts.minus(iparams.firstDTS);
        return DTSDeltaToX(dtsDelta, width);
    }
    /**
     * Maps a DTS offset from firstDTS to a pixel. With width 200 and slotInset 40 the slot is 119
     * pixels wide, so an offset of half the span lands at 40 + 59 = 99; a zero span puts
     * everything at the left end of the slot.
     */
    private int DTSDeltaToX(long dtsDelta, int width)
    {
        long dtsSpan = iparams.dtsDelta();
        if (dtsSpan == 0)
            return slotInset;
        return slotInset + (int)((width-1-slotInset*2) * dtsDelta / dtsSpan);
    }

    /**
     * Inverse of DTSDeltaToX: it subtracts the inset and clamps into 0..xMax, so points past
     * either end snap to firstDTS or to firstDTS plus the full span.
     */
    private TimeStamp xToDTS(int x)
    {
        int xMax = getWidth() - 1 - slotInset*2;

        x = Math.min(xMax, Math.max(0, x - slotInset));

        return iparams.firstDTS.plus(x * iparams.dtsDelta() / xMax);
    }

    public void mouseClicked(MouseEvent e)
    {
        // A click is handled as a drag, so it notifies drag listeners but not release listeners.
        mouseDragged(e);
    }
    public void mousePressed(MouseEvent e)
    {
    }
    public void mouseReleased(MouseEvent e)
    {
        int x = e.getX();
        // Recomputes the position from the release point instead of reusing the last drag value.
        position = xToDTS(x);
        repaint(1);
        synchronized (listeners) {
            fireChangeListeners();
        }
    }
    public void mouseEntered(MouseEvent e)
    {
    }
    public void mouseExited(MouseEvent e)
    {
    }

    public void mouseDragged(MouseEvent e)
    {
        int x = e.getX();
        position = xToDTS(x);
        repaint(1);
        synchronized (listeners) {
            fireDragListeners();
        }
    }
    public void mouseMoved(MouseEvent e)
    {
    }

    public void setAvails(EditList el)
    {
        edits = el;
        // Replaces the edit list shown and asks for a repaint within 10 ms.
        repaint(10);
    }


    private static Image getSprite(String name)
    {
        try {
            URL u = TimeLine.class.getResource(name + ".png");
            Image rval = Toolkit.getDefaultToolkit().createImage(u);
            return rval;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loaded once per class from candy-plum.png next to this class; it stays null if loading
     * throws.
     */
    public static Image candyPlum = getSprite("candy-plum");


}
