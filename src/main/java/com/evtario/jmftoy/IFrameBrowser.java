/*
 * Displays and navigates the pictures of an MPEG stream so the user can place and edit avails, and
 * saves them or writes them into a new stream as SCTE35 splices. Every way of moving in time
 * (timeline drag or release, prev/next buttons, a typed timecode, clicks in a picture strip,
 * player time, edit-list selection) ends in setTimeAndUpdateWidgets or pickFrame. Those set the
 * shared currentFrame, the canvas image, the frame-by-frame centre and the time text, and may
 * recentre the neighbourhood strip. The bottom panel keeps optional strip rows at gridy 0, 1 and 2
 * with the timeline at row 4, and removeRow uses those row numbers to toggle strips. The File menu
 * loads and saves avails as comma-separated lines and runs the SCTE35 rewrite on its own thread.
 */
package com.evtario.jmftoy;

import com.evtario.jmftoy.decoders.TimeStamp;
import com.evtario.jmftoy.pi.video.GOPHeader;
import com.evtario.jmftoy.scte35.PMTAddSCTE35;
import com.evtario.jmftoy.seeker.AdjustableTimeWindowPictures;
import com.evtario.jmftoy.seeker.AvailEdit;
import com.evtario.jmftoy.seeker.EditList;
import com.evtario.jmftoy.seeker.EditListWidget;
import com.evtario.jmftoy.seeker.IFrameList;
import com.evtario.jmftoy.seeker.MPEGFrameEngine;
import com.evtario.jmftoy.seeker.PictureHunter;
import com.evtario.jmftoy.seeker.TimeLine;
import com.evtario.jmftoy.seeker.TimeWindowPictures;
import com.evtario.jmftoy.seeker.TransportPacketBag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.Random;

import javax.media.Player;
import javax.media.Time;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class IFrameBrowser extends JPanel implements
			EditListWidget.Cursor,
			TimeWindowPictures.Listener,
			FrameByFrame.Listener,
			MPEGFrameEngine.DTSListener,
			EditListWidget.SelectionListener {
	private FrameCanvas canvas;
	private MPEGFrameEngine frameEngine;
	private TimeLine indicator;
	private JTextField timeCode;
	
	protected final double fps;
	/**
	 * Picture now on display; gotPTS compares callbacks against it by identity, and trySetTimeText
	 * reads it, so it must be set before the time text is refreshed.
	 */
	private MPEGFrameEngine.MPEGImageSource currentFrame;
	/**
	 * Centre of the neighbourhood window; stays null until a picture with a known PTS has been
	 * picked.
	 */
	private TimeStamp windowDTSCenter = null;
	private EditListWidget editListWidget;
	private TimeStamp pts0, ptsLast;
	/**
	 * Null whenever the neighbourhood row is not shown; the strips menu item decides between
	 * showing and hiding by this null test.
	 */
	public AdjustableTimeWindowPictures twp;
	private FrameByFrame frameByFrame;
	private JPanel bottomPanel;
	private TimeWindowPictures storyboard;
	private JLabel gopTimeCode;
	
	/**
	 * 180000 ticks of the 90 kHz clock is 2 seconds, so the neighbourhood spans 4 seconds around
	 * its centre.
	 */
	public static final int NEIGHBORHOOD_PCR = 180000;
	
	public IFrameBrowser(MPEGFrameEngine engine,
			long fileLength,
			EditList editList,
			Object[] replaceabilitySet,
			EditListWidget.DefaultAdUnitForTime adUnitFactory) {
		super(new BorderLayout());
		
		this.frameEngine = engine;
		this.pts0 = frameEngine.iparams.firstPTS;
		this.ptsLast = frameEngine.iparams.lastPTS;
		fps = frameEngine.iparams.fps;
		
		this.canvas = new FrameCanvas();
		indicator = new TimeLine(editList,
							frameEngine.iparams);
		// Release turns the DTS button off and decodes the picture at that time, while drag only
		// moves the time text and timeline without picking a new picture.
		indicator.addListener(new TimeLine.Listener() {
			public void releaseDTS(TimeStamp dts) {
				editListWidget.setDTSButtonEnable(false);
				setTimeAndUpdateWidgets(dts);
			}
			public void dragDTS(TimeStamp dts) {
				setTime(dts);
			}
		});
		
		twp = null;	// added and removed through the strips menu
		frameByFrame = new FrameByFrame(engine, this);
		frameByFrame.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		storyboard = new TimeWindowPictures(engine, this, pts0, frameEngine.iparams.lastDTS);
		storyboard.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
		
		this.editListWidget = new EditListWidget(editList, this, this, replaceabilitySet, adUnitFactory);
		
		JPanel buttonBox = new JPanel(new GridBagLayout());
		
		JButton prev = new JButton(Messages.getString("IFrameBrowser.0")); //$NON-NLS-1$
		prev.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Does nothing until a frame has been picked; the DTS button is re-enabled by
				// trySetTimeText once the neighbouring frame's DTS is known.
				if (null == currentFrame) {
					return;
				}
				editListWidget.setDTSButtonEnable(false);
				pickFrame(currentFrame.prev(), null);
			}
		});
		JButton next = new JButton(Messages.getString("IFrameBrowser.1")); //$NON-NLS-1$
		next.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (null == currentFrame) {
					return;
				}
				editListWidget.setDTSButtonEnable(false);
				pickFrame(currentFrame.next(), null);
			}
		});
		timeCode = new JTextField("", 12); //$NON-NLS-1$
		Font f = timeCode.getFont();
		timeCode.setFont(f.deriveFont(Font.BOLD, 20));
		timeCode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timeWasTyped();
			}
		});
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 1;
		buttonBox.add(prev, gbc);
		gbc.weightx = 1;
		buttonBox.add(timeCode, gbc);
		gbc.weightx = 0;
		buttonBox.add(next, gbc);
		
		final JPopupMenu menu = new JPopupMenu(Messages.getString("IFrameBrowser.3")); //$NON-NLS-1$
		JCheckBoxMenuItem mi = new JCheckBoxMenuItem(Messages.getString("IFrameBrowser.4")); //$NON-NLS-1$
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// removeRow returns false when the row is absent, so one checkbox both hides and
				// shows the strip.
				if (! removeRow(frameByFrame)) {
					showFrameByFrame();
				}
			}
		});
		menu.add(mi);
		// Starts checked because the constructor shows the frame-by-frame row below.
		mi.setSelected(true);
		mi = new JCheckBoxMenuItem(Messages.getString("IFrameBrowser.5")); //$NON-NLS-1$
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A fresh strip is built on every show so its window is centred on the current
				// windowDTSCenter.
				if (null == twp) {
					make2SecondNeighborhood();
					showNeighborhood();
				} else {
					removeRow(twp);
					twp = null;
				}
			}
		});
		menu.add(mi);
		mi = new JCheckBoxMenuItem(Messages.getString("IFrameBrowser.6")); //$NON-NLS-1$
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (! removeRow(storyboard)) {
					showStoryboard();
				}
			}
		});
		menu.add(mi);
		final JButton strips = new JButton(Messages.getString("IFrameBrowser.7")); //$NON-NLS-1$
		strips.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menu.show(strips, 0, strips.getHeight());
			}
		});
		
		JPanel top = new JPanel(new GridBagLayout());
		bottomPanel = new JPanel(new GridBagLayout());
		add(top);
		add(bottomPanel, BorderLayout.SOUTH);
		
		GridBagConstraints gbc1 = new GridBagConstraints();
		gbc1.gridy = 0;
		gbc1.anchor = GridBagConstraints.EAST;
		gopTimeCode = new JLabel(Messages.getString("IFrameBrowser.8")); //$NON-NLS-1$
		top.add(gopTimeCode, gbc1);
		
		// The canvas and edit-list widget share row 1, and the button box and strips button share
		// row 2.
		gbc1.gridy++;
		gbc1.fill = GridBagConstraints.BOTH;
		gbc1.weighty = 1;
		gbc1.weightx = 1;
		top.add(canvas, gbc1);
		
		gbc1.weighty = 0;
		gbc1.weightx = 0;
		top.add(editListWidget, gbc1);
		
		gbc1.gridy++;
		top.add(buttonBox, gbc1);
		gbc1.fill = GridBagConstraints.NONE;
		gbc1.anchor = GridBagConstraints.EAST;
		top.add(strips, gbc1);
		showFrameByFrame();

		// Row 4 keeps the timeline below strip rows 0 to 2 however they are toggled.
		gbc1.gridy = 4;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.weightx = 1;
		bottomPanel.add(indicator, gbc1);

		// The first pick also sets windowDTSCenter when that picture's PTS is already known.
		setTimeAndUpdateWidgets(this.pts0);
	}
	
	private void make2SecondNeighborhood() {
		this.twp = new AdjustableTimeWindowPictures(this.frameEngine, this);
		// With a centre of 900000 the window runs from 720000 to 1080000.
		twp.setWindow(windowDTSCenter.minus(NEIGHBORHOOD_PCR),
					  windowDTSCenter.plus(NEIGHBORHOOD_PCR));
		twp.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
	}

	public void shutdown() {
		frameEngine.shutdown();
	}

	/**
	 * Looks up the row of the given component and removes every component in that row, its label
	 * included; returns false if the component is not in the panel.
	 */
	private boolean removeRow(Component component) {
		Component [] array = bottomPanel.getComponents();
		int y = -1;
		GridBagLayout gbl = (GridBagLayout) bottomPanel.getLayout();
		for (int i = 0; i < array.length; i++) {
			Component c2 = array[i];
			if (c2 == component) {
				y = gbl.getConstraints(c2).gridy;
				break;
			}
		}
		if (y < 0) {
			return false;
		}
		for (int i = 0; i < array.length; i++) {
			Component c2 = array[i];
			if (y == gbl.getConstraints(c2).gridy) {
				bottomPanel.remove(c2);
			}
		}
		bottomPanel.invalidate();
		this.validate();
		return true;
	}

	public void maybeChangeToPlayerTime(Player player) {
		// Player seconds become 90 kHz ticks past pts0, so 1.5 s gives pts0 plus 135000. The
		// update is skipped when the current frame already has exactly that DTS.
		TimeStamp dts = pts0.plus((long) (player.getMediaTime().getSeconds() * 90000.0));
		if (currentFrame == null ||
			 null == currentFrame.getDTS(null)) {
			// can't compare to a null, so move on
		} else {
			if (currentFrame.getDTS(null).equals(dts)) {
				return;
			}
		}
		setTimeAndUpdateWidgets(dts);
	}
	
	public final void showFrameByFrame() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		// The strip takes the extra width; its label sits in the same row with zero weight.
		bottomPanel.add(frameByFrame, gbc);
		
		gbc.weightx = 0;
		bottomPanel.add(new JLabel(Messages.getString("IFrameBrowser.9")), gbc); //$NON-NLS-1$
		
		bottomPanel.invalidate();
		this.validate();
	}

	public void showNeighborhood() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		bottomPanel.add(twp, gbc);
		
		gbc.weightx = 0;
		bottomPanel.add(new JLabel(Messages.getString("IFrameBrowser.5")), gbc); //$NON-NLS-1$
		
		bottomPanel.invalidate();
		this.validate();
	}

	public void showStoryboard() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		bottomPanel.add(storyboard, gbc);
		
		gbc.weightx = 0;
		bottomPanel.add(new JLabel(Messages.getString("IFrameBrowser.11")), gbc); //$NON-NLS-1$

		bottomPanel.invalidate();
		this.validate();
	}

	/**
	 * Inverse of the player conversion: ticks past pts0 divided by 90000, or null before pts0.
	 */
	public Time asMediaTime() {
		TimeStamp pcr = indicator.getPosition();
		if (pcr.lt(pts0)) {
			return null;
		}
		return new Time((pcr.minus(pts0)) / 90000.0);
	}
	
	// Recentre the neighbourhood only once the time has moved far enough
	// away from the current centre.
	private void maybeAdjustWindow(TimeStamp dts) {
		// The threshold is 60000 ticks (2/3 s): from a centre of 900000, a time of 950000 leaves
		// the window alone while 970000 recentres it. The engine is asked to precache the new
		// range before the strip is given it.
		if (windowDTSCenter == null ||
			 Math.abs(windowDTSCenter.minus(dts)) > NEIGHBORHOOD_PCR / 3) {
			windowDTSCenter = dts;
			if (twp != null) {
				this.frameEngine.precache(windowDTSCenter.minus(NEIGHBORHOOD_PCR),
										  windowDTSCenter.plus(NEIGHBORHOOD_PCR));
				twp.setWindow(windowDTSCenter.minus(NEIGHBORHOOD_PCR),
							  windowDTSCenter.plus(NEIGHBORHOOD_PCR));
			}
		}
	}

	public final void setTimeAndUpdateWidgets(TimeStamp pts) {
		// pts is passed on as the fallback for the time text while the chosen picture's own DTS is
		// unknown.
		MPEGFrameEngine.MPEGImageSource pictureNear = frameEngine.getPictureNear(pts);
		pickFrame(pictureNear, pts);
	}
	
	private void pickFrame(MPEGFrameEngine.MPEGImageSource fr, TimeStamp defaultPTS) {
		currentFrame = fr;
		canvas.setImage(fr.asOfficialSize(this));
		frameByFrame.setCenter(fr);
		trySetTimeText(defaultPTS);
		// When the PTS is not yet known, gotPTS adjusts the window later.
		if (fr.PTS != null) {
			maybeAdjustWindow(fr.PTS);
		}
	}
	
	/**
	 * If the one from currentFrame appears null, then use the supplied default.
	 */
	private void trySetTimeText(TimeStamp defaultDTS) {
		try {
			TimeStamp dts = null;
			// The DTS button is enabled only when the frame itself has a DTS, not when the default
			// is used; "??" is shown when neither exists.
			if (null != currentFrame) {
				dts = currentFrame.getDTS(this);
			}
			editListWidget.setDTSButtonEnable(dts != null);
			if (dts == null) {
				dts = defaultDTS;
			}
			if (dts == null) {
				String tmstr = "??"; //$NON-NLS-1$
				timeCode.setText(tmstr);
			} else {
				setTime(dts);
			}
			if (null != gopTimeCode) {
				String str;
				if (currentFrame.gopTimeCode < 0) { str = "?"; } //$NON-NLS-1$
				else {
					// Shows the GOP timecode plus the picture's index within its GOP, then the
					// edit list's frame number for the DTS.
					str = GOPHeader.interpretTimeCode(currentFrame.gopTimeCode) + "+" + currentFrame.intraGOPindex; //$NON-NLS-1$
				}
				str += " / "  //$NON-NLS-1$
						+ (dts == null ? "?" : Long.toString(editListWidget.edits.frameNumber(dts)));
				gopTimeCode.setText(str);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			// A runtime failure is reported in the time field itself.
			timeCode.setText(e.getLocalizedMessage());
		}
	}

	private void setTime(TimeStamp dts) {
		// Only the text and timeline move here; currentFrame is not changed.
		timeCode.setText(toHMSf(dts.minus(pts0), fps, isDropFrame(), getBaseFrameNumber()));
		indicator.setPosition(dts);
	}
	
	protected void timeWasTyped() {
		String str = timeCode.getText();
		try {
			long pcrs = AvailEdit.pcrs(str, fps, isDropFrame(), getBaseFrameNumber());
			// Aims slightly past the frame start: at 29.97 fps the fudge is 1334 ticks, under half
			// of one 3003-tick frame. Times past ptsLast are clamped to ptsLast plus 1.
			long fudge = (long) (40000 / fps);  // put the cursor inside the frame
			TimeStamp dts = this.pts0.plus(pcrs - fudge);
			if (dts.gt(this.ptsLast)) {
				dts = this.ptsLast.plus(1);
			}
			this.setTimeAndUpdateWidgets(dts);
		} catch (ParseException e) {
			// A parse failure restores the text from the current frame.
			trySetTimeText(null);
		} catch (RuntimeException e) {
			trySetTimeText(null);
		}
	}

	public TimeStamp getCurrentPTS() {
		return currentFrame.PTS;
	}
	
	public void pleaseRedraw() {
		indicator.repaint(5);
	}

	public void stopCellEditing() {
		editListWidget.stopCellEditing();
	}

	public void frameWindowClicked(MPEGFrameEngine.MPEGImageSource frame) {
		editListWidget.setDTSButtonEnable(false);
		this.pickFrame(frame, null);
	}
	
	/**
	 * Callbacks for pictures other than the current one are ignored.
	 */
	public void gotPTS(MPEGFrameEngine.MPEGImageSource src) {
		if (src == currentFrame) {
			trySetTimeText(null);
			if (src.PTS != null) {
				maybeAdjustWindow(src.PTS);
			}
		}
	}
	
	public void timecodeSelected(TimeStamp pcrs) {
		this.setTimeAndUpdateWidgets(pcrs);
	}
	
	public static String toHMSf(long pcrDelta, double fps, boolean dropFrame, long baseFrameNumber) {
		// 90090 ticks at 29.97 fps is 29.99997 frames, rounded to 30, then offset by the base
		// frame number.
		int frameNumber = (int)Math.round(pcrDelta * fps / 90000.0);
		return new Util.HMSf(frameNumber + baseFrameNumber, fps, dropFrame).toString();
	}
	
	public static TimeStamp findDTS0(PictureHunter pHunter) {
		long base = 0;
		for (;;) {
			// Scans I-frames from offset 0, moving past each one's slices until one carries a DTS.
			IFrameList.Frame fr0 = pHunter.getIFrameAfter(base);
			if (null != fr0.DTS) {
				return fr0.DTS;
			}
			base = fr0.trueOffsetAfterSlices();
		}
	}

	private long getBaseFrameNumber() {
		return this.frameEngine.iparams.baseFrameNumber();
	}
	
	private boolean isDropFrame() {
		return this.frameEngine.iparams.isDropFrame();
	}
	
	public void addToMenuBar(MenuBar mb, final File srcMPEG) {
		Menu file = new Menu("File"); //$NON-NLS-1$
		MenuItem load = new MenuItem("load avails"); //$NON-NLS-1$
		load.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadAvailsFromFileChooser();
			}
		});
		file.add(load);
		MenuItem save = new MenuItem("save avails"); //$NON-NLS-1$
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveAvailsToFileChooser();
			}
		});
		file.add(save);
		MenuItem scte35 = new MenuItem("write SCTE35"); //$NON-NLS-1$
		scte35.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				writeNewSCTE35MPEG(srcMPEG);
			}
		});
		// The SCTE35 rewrite needs a source file, so it stays disabled without one.
		if (null == srcMPEG) {
			scte35.setEnabled(false);
		}
		file.add(scte35);
		mb.add(file);
	}
	
	/**
	 * Starting points shared by the file choosers; the avails file seeds the save dialog.
	 */
	protected File rememberedDirectory = null;
	protected File rememberedAvailsFile = null;
	
	public void loadAvailsFromFileChooser() {
		JFileChooser fc = new JFileChooser(rememberedDirectory);
		fc.setMultiSelectionEnabled(false);
		if (JFileChooser.APPROVE_OPTION == fc.showOpenDialog(this)) {
			File f = fc.getSelectedFile();
			loadAvailsFromFile(f);
			rememberedAvailsFile = f;
		}
		rememberedDirectory = fc.getCurrentDirectory();
	}
	
	public void loadAvailsFromFile(File f) {
		try {
			loadAvailsFromStream(new FileReader(f));
		} catch (IOException e) {
			ExceptionPanel ep = ExceptionPanel.jigger("file load failed"); //$NON-NLS-1$
			ep.addException(e);
			ep.popUp();
		}
	}
	
	public void loadAvailsFromStream(FileReader r) throws IOException {
		// Loading replaces the current avails with a new list built from the stream parameters
		// rather than merging into them.
		EditList el = new EditList(frameEngine.iparams.firstPTS, frameEngine.iparams.baseFrameNumber(), frameEngine.iparams.fps, frameEngine.iparams.isDropFrame());
		PMTAddSCTE35.addAvailsFromFile(el, r);
		editListWidget.setAvails(el);
		indicator.setAvails(el);
	}
	
	public void saveAvailsToFileChooser() {
		JFileChooser fc = new JFileChooser(rememberedAvailsFile);
		fc.setMultiSelectionEnabled(false);
		if (JFileChooser.APPROVE_OPTION == fc.showSaveDialog(this)) {
			saveAvailsToFile(fc.getSelectedFile());
		}
		rememberedDirectory = fc.getCurrentDirectory();
	}
	
	public void saveAvailsToFile(File selectedFile) {
		try {
			EditList el = editListWidget.edits;
			FileWriter fw = new FileWriter(selectedFile);
			// Writes one line per edit in the format built by stringify.
			for (AvailEdit edit:el.edits) {
				fw.write(stringify(edit, el) + "\n");
			}
			fw.close();
		} catch (IOException e) {
			ExceptionPanel ep = ExceptionPanel.jigger("file load failed"); //$NON-NLS-1$
			ep.addException(e);
			ep.popUp();
		}
	}
	
	public static String stringify(AvailEdit edit, EditList el) {
		// Eight comma-separated fields: early, in, out and late as timecodes, then id,
		// replaceability, ad unit and guid.
		return el.asHMSf(edit.early) + "," + el.asHMSf(edit.in) + "," + el.asHMSf(edit.out) + "," + el.asHMSf(edit.late) + "," + edit.id + "," + edit.replaceability + "," + edit.adUnit + "," + edit.guid;
	}
	
	public void writeNewSCTE35MPEG(final File src) {
		final JFileChooser fc = new JFileChooser(rememberedDirectory);
		fc.setMultiSelectionEnabled(false);
		fc.setSelectedFile(Util.outputFilenameFor(src));
		// The dialog runs on the calling thread; only the rewrite moves to a new thread, which
		// reads the chooser's selection.
		if (JFileChooser.APPROVE_OPTION == fc.showSaveDialog(this)) {
			Runnable r = new Runnable() {
				public void run() {
					IFrameBrowser.this.writeNewSCTE35MPEG_phase2(src, fc.getSelectedFile());
				}
			};
			Thread t = new Thread(r, "SCTE35 rewrite"); //$NON-NLS-1$
			t.start();
		}
		rememberedDirectory = fc.getCurrentDirectory();
	}
	
	public void writeNewSCTE35MPEG_phase2(File src, File dst) {
		JFrame fr = new JFrame("working"); //$NON-NLS-1$
		String msg = "Adding SCTE35 splice_insert()s to " + src + " and placing the result in " + dst; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		JTextArea ta = new JTextArea(msg, 5, 35);
		ta.setLineWrap(true);
		fr.getContentPane().add(new JScrollPane(ta));
		fr.pack();
		fr.setVisible(true);
		// The progress window is closed in finally whether or not the write succeeds.
		try {
			PMTAddSCTE35.insertTimelySCTE35(src, dst, this.editListWidget.edits.edits);
		} catch (IOException e) {
			ExceptionPanel ep = ExceptionPanel.jigger("MPEG write failed"); //$NON-NLS-1$
			ep.addException(e);
			ep.popUp();
		} finally {
			fr.setVisible(false);
			fr.dispose();
		}
	}

	public EditList getEditList() {
		return this.editListWidget.edits;
	}
	
	public class TimeListener {
		public void timeIs(double seconds) {
			// Seconds become ticks past pts0; only the text and timeline move.
			setTime(pts0.plus((long)(seconds * 90000.0)));
		}
	}
	
	public static void main(String[] argv) throws IOException, ParseException {
		String fname = argv[0];
		RandomAccessFile raf = new RandomAccessFile(fname, "r"); //$NON-NLS-1$
		FileByteSequence fbs = new FileByteSequence(raf, fname);
		JFrame f = new JFrame("I-Frame browser"); //$NON-NLS-1$
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		TransportPacketBag bag = new TransportPacketBag(fbs);
		// The first command-line argument names the stream file to browse.
		MPEGFrameEngine frameEngine = new MPEGFrameEngine(MPEGFrameEngine.magicallyChooseParser(bag));
		EditList editList = AvailPlayer.parseRhino(frameEngine.iparams, "0,1:20:0,0,0 | 0,3:30:0,4:0:0,0", false, AvailEdit.defaultAdReplaceability(), AvailEdit.defaultAdUnit());
		IFrameBrowser browser = new IFrameBrowser(frameEngine, raf.length(), editList, AvailEdit.adReplaceabilityValues(), new EditListWidget.RegularAdUnitForTime(5.0, 5.0, frameEngine.iparams));
		f.getContentPane().add(browser);
		f.pack();
		f.setVisible(true);
	}
	
	@SuppressWarnings("unused")
	Random rand = new Random();
	@SuppressWarnings("unused")
	public TimeStamp debug_randomTime() {
		long span = this.ptsLast.minus(this.pts0);
		// Picks an offset in the range zero to one less than the span, added to pts0.
		double delta = rand.nextDouble() * (span - 1);
		return pts0.plus((long)delta);
	}
}
