/*
 * Shows a JMF player inside a Swing panel and reports its playback time to an optional listener.
 * The constructor registers the panel as the player's controller listener, and controllerUpdate
 * then drives everything. Before realization it shows the download progress bar. On
 * RealizeCompleteEvent it swaps that bar for the player's control panel and video. Start, stop,
 * end and close events switch a once-per-second polling thread on and off. The nested Layout
 * stacks these pieces and sizes the video to the picture's aspect ratio.
 */
package com.evtario.jmftoy;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.IOException;

import javax.media.CachingControl;
import javax.media.CachingControlEvent;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.MediaTimeSetEvent;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.media.SizeChangeEvent;
import javax.media.StartEvent;
import javax.media.StopEvent;
import javax.media.Time;
import javax.swing.JFrame;
import javax.swing.JPanel;

/*
 * A panel that shows a player's visual component together with its
 * progress bar and control panel, and keeps a listener informed of
 * the current media time while the player is running.
 */
public class PlayWindow extends JPanel
    implements ControllerListener, Runnable
{
    /**
     * Download progress bar from the caching control; controllerUpdate removes it and nulls this
     * field once realization completes.
     */
    Component progressBar;
    /**
     * Set to null on a controller error, after which controllerUpdate ignores every further event.
     */
    Player player = null;
    Component controlComponent = null;
    Component visualComponent = null;

    /**
     * May be null, as in main; tellListener then reports nothing.
     */
    IFrameBrowser.TimeListener listener;
    /**
     * Set by maybeStartThread on each start event and cleared by stop, end-of-media and close
     * events; the poller loop reads it.
     */
    boolean needsPolling;
    /**
     * Current poller thread, or null when none runs.
     */
    Thread t;

    /**
     * Pending media time to seek to; maybeDoKludge applies it once, after realization or after a
     * seek to zero, and then clears it.
     */
    public Time kludge;
    Dimension officialPictureSize;

    /**
     * Registering before any realize call lets the panel receive the caching and realize events
     * that build its contents.
     */
    public PlayWindow(Player pl, IFrameBrowser.TimeListener listener, Dimension officialPictureSize) {
	super(new Layout());
	this.player = pl;
	pl.addControllerListener(this);
	this.listener = listener;
	this.officialPictureSize = officialPictureSize;
    }

    public Dimension getPreferredSize() {
	Dimension preferredSize = super.getPreferredSize();
	if (preferredSize.width < 1 || preferredSize.height < 1)
	    return officialPictureSize;
	else
	    return preferredSize;
    }

    /**
     * The loop holds the panel's monitor, but wait(1000) releases it, so controllerUpdate can run
     * and clear needsPolling; the loop only sees this when the wait ends, up to about one second
     * later. The final tellListener reports the position where playback stopped.
     */
    public synchronized void run() {
	try {
	    while (needsPolling) {
		tellListener();

		try {
		    this.wait(1000);
		} catch (InterruptedException e) { }
	    }

	    tellListener();
	} finally {
	    // Clearing t under the same lock as maybeStartThread makes a start event that arrives
	    // after exit launch a fresh thread.
	    t = null;
	}
    }

    private void tellListener() {
	if (listener == null)
	    return;
	listener.timeIs(player.getMediaTime().getSeconds());
    }

    /**
     * At most one poller at a time; a StartEvent while one is still running keeps it polling.
     */
    protected synchronized void maybeStartThread() {
	needsPolling = true;
	if (t != null) 
	    return;

	t = new Thread(this, "time poller");
	t.start();
    }

    /**
     * The instanceof order matters: in JMF, ControllerErrorEvent is a subclass of
     * ControllerClosedEvent, so testing it first sends errors to Fatal rather than to the close
     * branch.
     */
    public synchronized void controllerUpdate(ControllerEvent event) {
	if (player == null)
	    return;

	System.out.println(event);
	System.out.println(player.getMediaTime().getSeconds());
	
	if (event instanceof RealizeCompleteEvent) {
	    if (progressBar != null) {
		remove(progressBar);
		progressBar = null;
	    }

	    // The assignment inside the condition fetches the control panel only while the field is
	    // still null, so it is added at most once.
	    if (controlComponent == null &&
		(controlComponent = player.getControlPanelComponent()) != null)
	    {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(controlComponent, Layout.CONTROLS);
	    }

	    if (visualComponent == null &&
		(visualComponent = player.getVisualComponent()) != null)
	    {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.NONE;
		add(visualComponent, Layout.PLAY_WINDOW);
	    }

	    // Lays out the new components before maybeDoKludge seeks to any pending time.
	    invalidate();
	    validate();
	    maybeDoKludge();
	} else if (event instanceof CachingControlEvent) {
	    // only show download progress until the player is realized
	    if (player.getState() > Player.Realizing) {
		return;
	    }
	    CachingControlEvent e = (CachingControlEvent)event;
	    CachingControl cc = e.getCachingControl();
	    // The bar is added once, and the panel is sized to the bar's preferred size because there
	    // is no video yet.
	    if (progressBar == null &&
		(progressBar = cc.getControlComponent()) != null)
	    {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(progressBar, Layout.PROGRESS_BAR);
		this.setSize(progressBar.getPreferredSize());
		validate();
	    }
	} else if (event instanceof EndOfMediaEvent) {
	    needsPolling = false;
	} else if (event instanceof ControllerErrorEvent) {
	    player = null;
	    // Fatal throws an Error, which propagates out of controllerUpdate to whatever delivered
	    // the event.
	    Fatal(((ControllerErrorEvent)event).getMessage());
	} else if (event instanceof ControllerClosedEvent) {
	    // Container.removeAll also calls Layout.removeLayoutComponent for each child, emptying the
	    // layout's slots.
	    removeAll();
	    needsPolling = false;
	} else if (event instanceof StopEvent) {
	    needsPolling = false;
	} else if (event instanceof StartEvent) {
	    maybeStartThread();
	} else if (event instanceof MediaTimeSetEvent) {
	    tellListener();
	    MediaTimeSetEvent mtse = (MediaTimeSetEvent)event;
	    // Only a seek to exactly 0.0 seconds triggers the pending seek.
	    if (mtse.getMediaTime().getSeconds() == 0.0) {
		maybeDoKludge();
	    }
	} else if (event instanceof SizeChangeEvent) {
	    invalidate();
	} else {
	    System.out.println(event);
	}

    }

    /**
     * Example: with kludge at 30 s, RealizeCompleteEvent seeks the player to 30 s and nulls the
     * field, so later calls do nothing.
     */
    private void maybeDoKludge() {
	if (kludge == null)
	    return;
	player.setMediaTime(kludge);
	kludge = null;
    }

    void Fatal(String message) {
	System.err.println("FATAL ERROR: " + message);
	throw new Error(message);
    }

    // Stacks the progress bar, the video and the controls vertically,
    // separated by a gap, keeping the video at the picture's aspect ratio.
    private static class Layout implements LayoutManager2 {
	/**
	 * Identity keys passed as add constraints; addLayoutComponent compares them with ==, so only
	 * these three objects are accepted.
	 */
	public static final Object PLAY_WINDOW = new Object();
	public static final Object PROGRESS_BAR = new Object();
	public static final Object CONTROLS = new Object();

	public Component playWindow;
	public Component progressBar;
	public Component controls;
	public int gap = 1;

	/**
	 * Container.add without constraints passes null here and throws, so each child must be added
	 * with one of the three keys.
	 */
	public void addLayoutComponent(Component comp, Object constraints) {
	    if (constraints == PLAY_WINDOW)
		this.playWindow = comp;
	    else if (constraints == PROGRESS_BAR)
		this.progressBar = comp;
	    else if (constraints == CONTROLS)
		this.controls = comp;
	    else
		throw new IllegalArgumentException(Messages.getString("PlayWindow.2")); //$NON-NLS-1$
	}

	public float getLayoutAlignmentX(Container target) {
	    return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
	    return 0.5f;
	}

	public void invalidateLayout(Container target) {
	    // don't cache anything.
	}

	public void addLayoutComponent(String name, Component comp) {
	    throw new UnsupportedOperationException(Messages.getString("PlayWindow.3")); //$NON-NLS-1$
	}

	public void removeLayoutComponent(Component comp) {
	    if (comp == playWindow)
		playWindow = null;
	    if (comp == progressBar)
		progressBar = null;
	    if (comp == controls)
		controls = null;
	}

	public Dimension maximumLayoutSize(Container target) {
	    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public Dimension preferredLayoutSize(Container parent) {
	    // Starting at -gap gives n components n-1 gaps. Example: video 200, bar 10 and controls 30
	    // with gap 1 give -1+201+11+31 = 242. An empty layout yields 1 by 1, and insets are not
	    // added.
	    int height = -gap;
	    int width = 1;
	    if (playWindow != null) {
		Dimension sz = playWindow.getPreferredSize();
		height += sz.height + gap;
		width = Math.max(width, sz.width);
	    }
	    if (progressBar != null) {
		Dimension sz = progressBar.getPreferredSize();
		height += sz.height + gap;
		width = Math.max(width, sz.width);
	    }
	    if (controls != null) {
		Dimension sz = controls.getPreferredSize();
		height += sz.height + gap;
		width = Math.max(width, sz.width);
	    }

	    return new Dimension(width, Math.max(height, 1));
	}

	public Dimension minimumLayoutSize(Container parent) {
	    int height = -gap;
	    int width = 1;
	    if (playWindow != null) {
		Dimension sz = playWindow.getMinimumSize();
		height += sz.height + gap;
		width = Math.max(width, sz.width);
	    }
	    if (progressBar != null) {
		Dimension sz = progressBar.getMinimumSize();
		height += sz.height + gap;
		width = Math.max(width, sz.width);
	    }
	    if (controls != null) {
		Dimension sz = controls.getMinimumSize();
		height += sz.height + gap;
		width = Math.max(width, sz.width);
	    }

	    return new Dimension(width, Math.max(height, 1));
	}

	public void layoutContainer(Container parent) {
	    int pbh = 0;
	    if (progressBar != null)
		pbh = progressBar.getPreferredSize().height;
	    int ch = 0;
	    if (controls != null)
		ch = controls.getPreferredSize().height;

	    Insets is = parent.getInsets();
	    Dimension sz = parent.getSize();
	    sz.height -= is.top + is.bottom;
	    sz.width -= is.left + is.right;

	    // Without video, the bar and controls are centered vertically as one block that always
	    // counts one gap.
	    if (playWindow == null) {
		int h = pbh + ch + gap;
		int y = is.top + (sz.height - h)/2;
		if (progressBar != null)
		    progressBar.setBounds(is.left, y, sz.width, pbh);
		if (controls != null)
		    controls.setBounds(is.left, y + pbh + gap, sz.width, ch);
	    } else {
		// our play window is sized so that its aspect ratio matches
		// the picture's aspect ratio. (and (for now) that it's the
		// height that drives it (rather than the width)). This is
		// just a wild bet that the user will make the window
		// square ("that looks right")

		int rh = sz.height - (pbh + ch + 2*gap);
		// The parent must be a PlayWindow; its officialPictureSize sets the ratio, otherwise the
		// video's own preferred size does.
		Dimension vsz = ((PlayWindow)parent).officialPictureSize;
		if (vsz == null)
		    vsz = playWindow.getPreferredSize();
		int vw = rh * vsz.width / vsz.height;

		if (vw > sz.width) {
		    // that didn't fit. we have to model the play window
		    // width-first. Sigh.

		    rh = sz.width * vsz.height / vsz.width;
		    vw = sz.width;
		    int h = pbh + gap + rh + gap + ch;
		    int y = is.top + (sz.height - h)/2;
		    if (progressBar != null)
			progressBar.setBounds(is.left, y, sz.width, pbh);
		    if (controls != null)
			controls.setBounds(is.left, y + pbh + gap + rh + gap, sz.width, ch);
		    playWindow.setBounds(is.left, y + pbh + gap, vw, rh);
		} else {		    
		    if (progressBar != null)
			progressBar.setBounds(is.left, is.top, sz.width, pbh);
		    if (controls != null)
			controls.setBounds(is.left, is.top + sz.height - ch, sz.width, ch);
		    playWindow.setBounds((sz.width - vw)/2, is.top + pbh + gap, vw, rh);
		}
	    }
	}
    }

    /**
     * Expects a media locator in argv[0]. The demultiplexer is registered before createPlayer, and
     * realize starts the events that fill the window.
     */
    public static void main(String argv[]) throws IOException, NoPlayerException {
	JFrame fr = new JFrame("play window"); //$NON-NLS-1$
	MediaLocator mediaLocator = new MediaLocator(argv[0]);
	MPEGTransportDemux.register();
	Player pl = Manager.createPlayer(mediaLocator);
	PlayWindow x = new PlayWindow(pl, null, new Dimension(100, 200));
	fr.add(x);
	fr.pack();
	fr.setVisible(true);
	pl.realize();
    }
}
