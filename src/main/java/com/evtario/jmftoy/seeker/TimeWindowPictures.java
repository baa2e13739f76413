/*
 * Shows a row of thumbnail pictures sampled evenly across a DTS window of a video, fetching each
 * picture from an MPEGFrameEngine. The number of thumbnails is the component width divided by the
 * thumbnail width plus a gap. recomputeStamps builds a fresh array of Stamp objects and swaps it
 * in, and both a resize and paintComponent can trigger it. Because no width is known before a
 * first picture exists, the first pass builds a single stamp, and a later paint uses its width to
 * fill the row. Clicking a thumbnail passes its frame source to the listener.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.FileByteSequence;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class TimeWindowPictures extends JComponent
        implements MouseListener
{
    protected MPEGFrameEngine pSource;

    /**
     * Current thumbnails, one per slot; an entry is null when its target DTS is outside the
     * engine's bounds.
     */
    private Stamp[] stamps = new Stamp[0];

    int gap = 2;

    /**
     * Window start and end at indexes 0 and 1; while this is null the stamp count is never
     * recomputed.
     */
    protected TimeStamp[] dtsBounds;

    /** Note: listener may be null. */
    private Listener listener;

    public static interface Listener
    {
        public void frameWindowClicked(MPEGFrameEngine.MPEGImageSource src);
    }

    public TimeWindowPictures(MPEGFrameEngine pSource, Listener listener, TimeStamp dtsFirst, TimeStamp dtsLast)
    {
        this(pSource, listener, new TimeStamp[] { dtsFirst, dtsLast });
    }

    public TimeWindowPictures(MPEGFrameEngine pSource, Listener listener, TimeStamp[] dtsbounds)
    {
        this.pSource = pSource;
        this.listener = listener;
        dtsBounds = dtsbounds;

        addComponentListener(new CL());

        // Mouse handling is installed only when there is a listener, so mouseClicked can call it
        // without a null check.
        if (listener != null)
            addMouseListener(this);
    }


    public Dimension getPreferredSize()
    {
        Insets x = getInsets();
        return new Dimension(100 + x.left + x.right, stampHeight() + x.top + x.bottom);
    }

    /**
     * Fills slot i with the picture nearest the middle of its slice. The array is replaced only
     * after every slot is built, so after an exception the old stamps stay.
     */
    private synchronized void recomputeStamps(int count)
    {
        Stamp[] newStamps = new Stamp[count];
        try {
            for (int i=0; i<newStamps.length; ++i) {
                TimeStamp tgtDTS = targetDTS(i, count);
                if (pSource.inBounds(tgtDTS)) {
                    newStamps[i] = new Stamp(pSource.getPictureNear(tgtDTS));
                } else {
                    newStamps[i] = null;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
        stamps = newStamps;
    }

    public class CL extends ComponentAdapter
    {
        public synchronized void componentResized(ComponentEvent e)
        {
            if (dtsBounds != null) {
                maybeRecomputeStamps();
            }
        }
    }

    protected synchronized void maybeRecomputeStamps()
    {
        System.out.println(Messages.getString("TimeWindowPictures.0")); //$NON-NLS-1$

        int count;

        int imgWidth;
        if (((imgWidth = getStampWidths()) < 1) || (stamps.length < 1)) {
            count = 1;
        } else {
            Dimension d = getSize();
            if (d == null) {
                return;
            }
            // For example, width 500 with 90-pixel stamps and a gap of 2 gives 500/92 = 5 slots.
            count = Math.max(1, d.width / (imgWidth + gap));
            // Skips the rebuild when the count is unchanged, unless chimpanzee returns true; a
            // subclass can override it to force the rebuild.
            if (stamps.length == count && !chimpanzee()) {
                return;
            }
        }

        recomputeStamps(count);
        repaint(1);
    }

    public void mouseClicked(MouseEvent e)
    {
        Insets is = getInsets();
        int x = e.getX() - is.left;
        int w = getWidth() - is.left - is.right;
        // Splits the inner width into equal slots: with 5 stamps and w 500, x 230 maps to slot 2.
        int stampN = (x * stamps.length / w);
        // clicks on the insets fall outside the stamp row
        if (stampN < 0 || stampN >= stamps.length)
            return;
        if (stamps[stampN] == null)
            return;
        listener.frameWindowClicked(stamps[stampN].src);
    }
    public void mousePressed(MouseEvent e)
    {
    }
    public void mouseReleased(MouseEvent e)
    {
    }
    public void mouseEntered(MouseEvent e)
    {
    }
    public void mouseExited(MouseEvent e)
    {
    }

    private Image squish(Image img)
    {
        int width = stampWidth();
        int height = stampHeight();

        return img.getScaledInstance(width, height, Image.SCALE_FAST);
    }

    private int stampWidth()
    {
        // Divides the picture by the smallest whole factor that brings the height to at most 64
        // pixels. For 720x480, 479/64 is 7, so both sides are divided by 8, giving 90x60.
        int scale = (pSource.pictureSize.height - 1) / 64;
        return pSource.pictureSize.width / (scale + 1);
    }

    private int stampHeight()
    {
        int scale = (pSource.pictureSize.height - 1) / 64;
        return pSource.pictureSize.height / (scale + 1);
    }

    protected boolean chimpanzee()
    {
        return false;
    }

    private int getStampWidths()
    {
        for (int i=0; i<stamps.length; ++i) {
            if (stamps[i] != null) {
                Image img = stamps[i].getImg();
                if (img != null) {
                    int imgWidth;
                    if (0 < (imgWidth = img.getWidth(null))) {
                        return imgWidth;
                    }
                }
            }
        }
        return -1;
    }

    private TimeStamp targetDTS(int i, int count)
    {
        // Picks the middle of the i-th of count equal slices: with a 900-tick window, count 3 and
        // i 1, the target is the start plus 3*900/3/2 = 450.
        TimeStamp tgtOffset = dtsBounds[0].plus( (2*i+1)*(dtsBounds[1].minus(dtsBounds[0])) / count/2 );
        return tgtOffset;
    }

    public void paintComponent(Graphics g)
    {
        Insets insets = getInsets();

        int ww = getWidth();
        int w = ww - insets.left - insets.right;

        for (int i=0; i<stamps.length; ++i) {
            if (stamps[i] != null) {
                Image stamp = stamps[i].getImg();
                if (stamp != null) {
                    int iw = gap + stamp.getWidth(this);
                    if (iw > 0) {
                        // Centers each stamp, widened by the gap, on the middle of its slot inside
                        // the insets.
                        int x = (2*i+1)*w / stamps.length/2 - iw/2 + insets.left;
                        g.drawImage(stamp, x, insets.top, this);
                    }
                }
            }
        }


        // Unlike maybeRecomputeStamps, this uses the full width including insets; while the stamp
        // width is still unknown, the current count is kept.
        if (dtsBounds != null) {
            int imgWidth = getStampWidths();

            int count;
            if (imgWidth > 0) {
                if (stamps.length < 1) {
                    count = 1;
                } else {
                    count = Math.max(1, ww/(imgWidth + gap));
                }
            } else {
                if (stamps.length < 1) {
                    count = 1;
                } else {
                    count = stamps.length;
                }
            }

            if (count != stamps.length) {
                recomputeStamps(count);

                System.out.println("stamps.length = " + stamps.length); //$NON-NLS-1$
                if (count != stamps.length)
                    System.out.println(Messages.getString("TimeWindowPictures.2")); //$NON-NLS-1$

                // Schedules another paint within a second, so the new stamps, and any width they
                // reveal, get used.
                repaint(1000);
            }
        }
    }

    public class Stamp
    {
        MPEGFrameEngine.MPEGImageSource src;
        private Image img;

        public Stamp(MPEGFrameEngine.MPEGImageSource frame)
        {
            this.src = frame;
            // Builds the full-size image from the frame source and keeps only the scaled copy.
            Image fullImage = createImage(frame);
            img = squish(fullImage);
        }

        public Image getImg()
        {
            return img;
        }
    }

    public static void main(String[] argv)
            throws IOException
    {
        // Arguments are the file name, PID, stream ID, seek seconds and play seconds.
        String fname = argv[0];
        int pid = Integer.parseInt(argv[1]);
        int streamID = Integer.parseInt(argv[2]);
        float seekSeconds = Float.parseFloat(argv[3]);
        float playSeconds = Float.parseFloat(argv[4]);

        RandomAccessFile f = new RandomAccessFile(fname, "r");
        TransportPacketBag bag = new TransportPacketBag(new FileByteSequence(f, fname));
        MPEGFrameFactory.InterpolationParams iParams = new MPEGFrameFactory.InterpolationParams2(bag, pid, streamID);

        MPEGFrameEngine engine = new MPEGFrameEngine(MPEGFrameEngine.magicallyChooseParser(bag));

        // Seconds are converted at 90000 DTS ticks per second, offset from the stream's first DTS;
        // no listener is passed, so clicks are ignored.
        long dtsFirst = iParams.firstDTS.asLong() + (long)(seekSeconds * 90000);
        long dtsLast = dtsFirst + (long)(playSeconds * 90000);

        TimeWindowPictures twp = new TimeWindowPictures(engine, null, new TimeStamp(dtsFirst), new TimeStamp(dtsLast));
        JFrame frame = new JFrame("test"); //$NON-NLS-1$
        frame.getContentPane().add(twp);
        frame.pack();
        frame.show();
    }
}
