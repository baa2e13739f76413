/*
 * Builds a tabbed pane whose first tab is an IFrameBrowser for editing avails and whose second
 * plays the same media through a JMF Player, or shows the stack trace if the player cannot be
 * built. A change listener keeps the two tabs in step. Leaving for the editor stops and
 * deallocates the player and hands it to the editor. Entering the player tab pushes the editor's
 * time into the PlayWindow. main wires this up for one file with a fixed sample edit list and an
 * extra BigBand tab, and shuts everything down when the window closes.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.scte35.BigBandKludgeGUI;
import com.evtario.jmftoy.seeker.AvailEdit;
import com.evtario.jmftoy.seeker.EditList;
import com.evtario.jmftoy.seeker.EditListWidget;
import com.evtario.jmftoy.seeker.MPEGFrameEngine;
import com.evtario.jmftoy.seeker.MPEGFrameFactory;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.awt.Component;
import java.awt.MenuBar;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.text.ParseException;

import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.Time;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Presents a way to edit avails, in the form of an IFrameBrowser, and then play
 * through the video.  
 */
public class AvailPlayer extends JTabbedPane {

	private IFrameBrowser availEditor;
	private PlayWindow pw;
	/**
	 * Tracks the tab handled last, so repeated change events for the same tab do nothing.
	 */
	private Component lastSelectedComponent = null;

	/**
	 * @param mediaLocator is presumed to refer to the same file that frameEngine reads from
	 */
	public AvailPlayer(MPEGFrameEngine frameEngine, long fileLength, EditList editList, MediaLocator mediaLocator, Object[] replaceabilitySet, EditListWidget.DefaultAdUnitForTime adUnitFactory) {
		super();
		availEditor = new IFrameBrowser(frameEngine, fileLength, editList, replaceabilitySet, adUnitFactory);
		addTab(Messages.getString("AvailPlayer.0"), availEditor);

		try {
			MPEGTransportDemux.register();
			Player pl = Manager.createPlayer(mediaLocator);
			// The listener is an inner instance of availEditor, so it is bound to that editor.
			pw = new PlayWindow(pl, availEditor.new TimeListener(), frameEngine.pictureSize);
			addTab(Messages.getString("AvailPlayer.1"), pw);
		} catch (Exception e) {
			JTextArea errmsg = new JTextArea(ExceptionPanel.stringStackTrace(e));
			addTab(Messages.getString("AvailPlayer.2"), errmsg);
		}

		addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				checkActiveTab();
			}
			});
	}
	public void shutdown() {
		stopPlayer();
		availEditor.shutdown();
	}
	public void stopPlayer() {
		if (pw!=null) {
			// Stops the player before closing it; nothing happens if the player tab was never
			// built.
			if (pw.player!=null) {
				pw.player.stop();
				pw.player.close();
			}
		}
	}
	/**
	 * Causes a change of Media Time, or not, depending on whether we're
	 * looking at Preview or the Browser.  
	 */
	private void checkActiveTab() {
		Component c = getSelectedComponent();
		if (c == lastSelectedComponent) return;
		lastSelectedComponent = c;
		
		Player player = pw!=null?pw.player:null;
		// Leaving for the editor releases the player's resources, then passes the player to the
		// editor so it may take the player's current time.
		if (c==availEditor && player!=null) {
			player.stop();
			player.deallocate();
			availEditor.maybeChangeToPlayerTime(player);

		} else if (c==pw) {
			Time mt = availEditor.asMediaTime();
			// The time is also kept in pw.kludge, because the Unrealized and Realized cases below
			// never set it on the player.
			pw.kludge = mt;

			switch (player.getState()) {
			case Player.Unrealized:
				// Falls through to the break, so a player that was just asked to realize gets no
				// setMediaTime here.
				player.realize();
			case Player.Realized:
				break;
			case Player.Started:
			default:
				player.setMediaTime(mt);
				break;
			}


		}
	}
	public void stopCellEditing() {
		availEditor.stopCellEditing();
	}
	public static void main(String[] argv) throws IOException, ParseException {
		String fname = argv[0];
		RandomAccessFile raf = new RandomAccessFile(fname, "r");
		FileByteSequence fbs = new FileByteSequence(raf, fname);

		JFrame f = new JFrame("I-Frame browser");
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		TransportPacketBag bag = new TransportPacketBag(fbs);
		MPEGFrameFactory.Parser parser = MPEGFrameEngine.magicallyChooseParser(bag);
		MPEGFrameFactory.InterpolationParams iParams = parser.getParams();
		System.out.println("iparams "+iParams);

		MPEGFrameEngine frameEngine;
		frameEngine = new MPEGFrameEngine(parser);
		// A fixed sample edit list in text form, read against this file's timing by parseRhino.
		EditList editList = AvailPlayer.parseRhino(iParams, "0,1:20:0,0,0,99999999,LOCAL,"+AvailEdit.AdUnit.POST_ROLL+",666 | 0,3:30:0,4:0:0,0",
				false,
				AvailEdit.defaultAdReplaceability(), AvailEdit.defaultAdUnit());
		
		MediaLocator mediaLocator = new MediaLocator(new File(fname).toURL());
		AvailPlayer browser = new AvailPlayer(frameEngine, raf.length(), editList, mediaLocator, AvailEdit.adReplaceabilityValues(), new EditListWidget.RegularAdUnitForTime(5.0, 5.0, frameEngine.iparams));

		MenuBar mb = new MenuBar();
		browser.addToMenuBar(mb, new File(fname));
		f.setMenuBar(mb);

		BigBandKludgeGUI bbk = new BigBandKludgeGUI(iParams);
		browser.addTab("BigBand kludge", bbk);
		bbk.addToMenuBar(f.getMenuBar(), browser, new File(fname));

		f.getContentPane().add(browser);

		f.pack();
		f.setVisible(true);

		// The weak reference lets the listener reach the browser without keeping it alive; if the
		// browser still exists on close, its player and editor are shut down.
		final WeakReference<AvailPlayer> browserR = new WeakReference<AvailPlayer>(browser);
		f.addWindowListener(new WindowAdapter() {

			public void windowClosed(WindowEvent e) {
				AvailPlayer browser = (AvailPlayer)browserR.get();
				if (browser!=null) browser.shutdown();
				// Empties the frame so it drops its references to the tabs.
				f.getContentPane().removeAll();
			}
			});
	 }
	private void addToMenuBar(MenuBar mb, File srcMPEG) {
		availEditor.addToMenuBar(mb, srcMPEG);
	}
	/**
	 * Passes the stream's first PTS, base frame number, frame rate and drop-frame flag, so the
	 * times in str are read against this file.
	 */
	public static EditList parseRhino(MPEGFrameFactory.InterpolationParams iParams, String str, boolean fascist, Object defaultReplaceability, AvailEdit.AdUnit defaultUnit) throws ParseException {
		return EditList.parse(iParams.firstPTS, iParams.baseFrameNumber(), str, iParams.fps, iParams.isDropFrame(), fascist, defaultReplaceability, defaultUnit);
	}
	public void debug_randomPicture() {
		TimeStamp delta = availEditor.debug_randomTime();
		availEditor.setTimeAndUpdateWidgets(delta);
	}
	public EditList getEditList() {
		return availEditor.getEditList();
	}
}
