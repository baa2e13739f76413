/*
 * Surrounds a GenericGraph with editable X and Y bound fields, zoom buttons and an AWT scrollbar
 * for each axis. Each user action builds a new window from the current one and passes it to
 * graph.setWindow. Zoom buttons and scrollbars go through the ZoomBrain for their axis, and typed
 * text goes through the SetOMatic. windowChanged is registered as the graph's window listener at
 * the end of the constructor. It writes the reported window back into the four fields and, unless
 * a scrollbar started the change, moves both scrollbars to match.
 */
package com.evtario.jmftoy.timegraph;

import java.awt.Adjustable;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GraphPlus<T1 extends Comparable, I1, S1, T2 extends Comparable, I2, S2>
		extends JPanel implements GenericGraph.GraphWindowListener<T1, T2> {
	
	protected GenericGraph<T1, I1, S1, T2, I2, S2> graph;
	
	/**
	 * hZoom works on the X axis and vZoom on the Y axis; each turns window ends into zoomed ends
	 * and into scrollbar positions, and scroll positions back into ends.
	 */
	protected ZoomBrain<T1> hZoom;
	protected ZoomBrain<T2> vZoom;
	/**
	 * Takes typed bound text through setMinX and its siblings, and formats window ends for the
	 * four text fields.
	 */
	protected SetOMatic<T1, T2> setOMatic;
	
	protected JTextField minXText;
	protected JTextField maxXText;
	protected JTextField minYText;
	protected JTextField maxYText;
	
	/**
	 * windowChanged resets their ranges to each scrollbar's own pixel length, so value, visible
	 * amount and maximum are all in pixels.
	 */
	protected Scrollbar leftScroll;
	protected Scrollbar bottomScroll;

	/** set while a scrollbar is changing the window, so that
	 *  windowChanged leaves the scrollbars alone.
	 */
	protected boolean scrolling = false;

	
	public GraphPlus(GenericGraph<T1, I1, S1, T2, I2, S2> graph,
			ZoomBrain<T1> hZoom, ZoomBrain<T2> vZoom,
			SetOMatic<T1, T2> setOMatic) {
		super(new GridBagLayout());
		this.graph = graph;
		this.hZoom = hZoom;
		this.setOMatic = setOMatic;
		this.vZoom = vZoom;
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		add(buildXPanel(), gbc);
		gbc.gridwidth = 1;
		add(buildYPanel(), gbc);

		gbc.weightx = 0;
		// Row 1: the vertical scrollbar takes no extra width but all extra height, and the graph
		// fills the two columns to its right.
		gbc.gridy++;

		gbc.weighty = 1;
		// The 0 to 100 range lasts only until windowChanged first rescales it to the scrollbar's
		// height.
		leftScroll = new Scrollbar(Scrollbar.VERTICAL, 0, 10, 0, 100);
		leftScroll.addAdjustmentListener(new VerticalAdjustmentListener());
		add(leftScroll, gbc);
		
		gbc.gridwidth = 2;
		gbc.weightx = 1;
		add(graph, gbc);

		gbc.weighty = 0;
		gbc.gridy++;
		// Row 2 starts at column 1 so the horizontal scrollbar lines up under the graph rather
		// than under the vertical scrollbar.
		gbc.gridx = 1;
		bottomScroll = new Scrollbar(Scrollbar.HORIZONTAL, 0, 10, 0, 100);
		bottomScroll.addAdjustmentListener(new HorizontalAdjustmentListener());
		add(bottomScroll, gbc);
		
		// Registered last, so windowChanged cannot run before the fields and scrollbars it writes
		// to exist.
		graph.addWindowListener(this);
	}

	
	/**
	 * Puts zoom buttons in column 0, labels in column 1 and text fields in column 2; with gridy
	 * left relative, each pair stacks in its column, min above max.
	 */
	protected JPanel buildXPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		addZoomButtons(panel, gbc,
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { zoomOutX(); } }, 
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { zoomInX(); } });
		gbc.gridx++;
		panel.add(new JLabel("min X"), gbc);
		panel.add(new JLabel("max X"), gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		GenericGraph.Window<T1, T2> window = graph.getWindow();
		JTextField minField = new JTextField(
				setOMatic.stringForX(window.minX), 10);
		// Reads the field through minXText, which is assigned just below, before any user can
		// press Enter. After setMinX it rereads the graph window and rewrites both X fields, so
		// they show what the graph holds rather than what was typed.
		minField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setOMatic.setMinX(minXText.getText());
				GenericGraph.Window<T1, T2> win = graph.getWindow();
				minXText.setText(setOMatic.stringForX(win.minX));
				maxXText.setText(setOMatic.stringForX(win.maxX));
			}
		});
		panel.add(minField, gbc);
		minXText = minField;
		JTextField maxField = new JTextField(
				setOMatic.stringForX(window.maxX), 10);
		// Same as the min field: apply the text, then show both ends from the graph's current
		// window.
		maxField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setOMatic.setMaxX(maxXText.getText());
				GenericGraph.Window<T1, T2> win = graph.getWindow();
				minXText.setText(setOMatic.stringForX(win.minX));
				maxXText.setText(setOMatic.stringForX(win.maxX));
			}
		});
		panel.add(maxField, gbc);
		maxXText = maxField;
		panel.setBorder(BorderFactory.createTitledBorder("X bounds"));
		return panel;
	}
	
	
	/**
	 * Mirrors buildXPanel in reverse order: labels, then fields, then the zoom buttons in the
	 * rightmost column.
	 */
	protected JPanel buildYPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		panel.add(new JLabel("min Y"), gbc);
		panel.add(new JLabel("max Y"), gbc);
		gbc.gridx++;
		gbc.weightx = 1;
		GenericGraph.Window<T1, T2> window = graph.getWindow();
		JTextField minField = new JTextField(
				setOMatic.stringForY(window.minY), 10);
		minField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setOMatic.setMinY(minYText.getText());
				GenericGraph.Window<T1, T2> win = graph.getWindow();
				minYText.setText(setOMatic.stringForY(win.minY));
				maxYText.setText(setOMatic.stringForY(win.maxY));
			}
		});
		panel.add(minField, gbc);
		minYText = minField;
		JTextField maxField = new JTextField(
					setOMatic.stringForY(window.maxY), 10);
		maxField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setOMatic.setMaxY(maxYText.getText());
				GenericGraph.Window<T1, T2> win = graph.getWindow();
				minYText.setText(setOMatic.stringForY(win.minY));
				maxYText.setText(setOMatic.stringForY(win.maxY));
			}
		});
		panel.add(maxField, gbc);
		maxYText = maxField;
		gbc.weightx = 0;
		gbc.gridx++;
		addZoomButtons(panel, gbc,
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { zoomOutY(); } }, 
			new ActionListener() {
				public void actionPerformed(ActionEvent e) { zoomInY(); } });
		panel.setBorder(BorderFactory.createTitledBorder("Y bounds"));
		return panel;
	}


	/**
	 * Both buttons use the caller's constraints unchanged, so they stack in the same column, zoom-
	 * above zoom+.
	 */
	protected void addZoomButtons(JPanel panel, GridBagConstraints gbc,
			ActionListener outCallback, ActionListener inCallback) {
		JButton outButton = new JButton("zoom-");
		outButton.addActionListener(outCallback);
		panel.add(outButton, gbc);
		JButton inButton = new JButton("zoom+");
		inButton.addActionListener(inCallback);
		panel.add(inButton, gbc);
	}
	
	
	/**
	 * Both new ends are computed from the old window and the Y range is copied unchanged; zoomInX,
	 * zoomOutY and zoomInY follow the same pattern for their own axis.
	 */
	public void zoomOutX() {
		GenericGraph.Window<T1, T2> window = graph.getWindow();
		T1 newMin = hZoom.newMinAfterZoomOut(window.minX, window.maxX);
		T1 newMax = hZoom.newMaxAfterZoomOut(window.minX, window.maxX);
		graph.setWindow(new GenericGraph.Window<T1, T2>(
				newMin, newMax, window.minY, window.maxY));
	}

	
	public void zoomInX() {
		GenericGraph.Window<T1, T2> window = graph.getWindow();
		T1 newMin = hZoom.newMinAfterZoomIn(window.minX, window.maxX);
		T1 newMax = hZoom.newMaxAfterZoomIn(window.minX, window.maxX);
		graph.setWindow(new GenericGraph.Window<T1, T2>(
				newMin, newMax, window.minY, window.maxY));
	}

	
	public void zoomOutY() {
		GenericGraph.Window<T1, T2> window = graph.getWindow();
		T2 newMin = vZoom.newMinAfterZoomOut(window.minY, window.maxY);
		T2 newMax = vZoom.newMaxAfterZoomOut(window.minY, window.maxY);
		graph.setWindow(new GenericGraph.Window<T1, T2>(
				window.minX, window.maxX, newMin, newMax));
	}

	
	public void zoomInY() {
		GenericGraph.Window<T1, T2> window = graph.getWindow();
		T2 newMin = vZoom.newMinAfterZoomIn(window.minY, window.maxY);
		T2 newMax = vZoom.newMaxAfterZoomIn(window.minY, window.maxY);
		graph.setWindow(new GenericGraph.Window<T1, T2>(
				window.minX, window.maxX, newMin, newMax));
	}
	
	
	/**
	 * Converts between axis values and zoomed ends or scrollbar pixels; length and quantum are the
	 * scrollbar's pixel length.
	 */
	public static interface ZoomBrain<T> {
		T newMinAfterZoomIn(T min, T max);
		T newMaxAfterZoomIn(T min, T max);
		T newMinAfterZoomOut(T min, T max);
		T newMaxAfterZoomOut(T min, T max);

		int getScrollbarValue(int length, T max);
		int getScrollbarVisible(int length, T min, T max);
		T newMinAfterScroll(int value, int quantum, T worldMin, T worldMax);
		T newMaxAfterScroll(int value, int quantum,
				T worldMin, T worldMax, T windowMin, T windowMax);
	}
	
	
	public static interface SetOMatic<XT, YT> {
		void setMinX(String text);
		void setMaxX(String text);
		String stringForX(XT value);

		String stringForY(YT value);
		void setMinY(String text);
		void setMaxY(String text);
	}


	public void windowChanged(GenericGraph.Window<T1, T2> win) {
		minXText.setText(setOMatic.stringForX(win.minX));
		maxXText.setText(setOMatic.stringForX(win.maxX));
		minYText.setText(setOMatic.stringForY(win.minY));
		maxYText.setText(setOMatic.stringForY(win.maxY));
		if (!scrolling) {
			// AWT vertical scrollbars count down from the top while Y grows upward, so the value
			// for maxY is flipped. With a height of 200 and a value of 150 for maxY, the thumb
			// starts at 200 - 150 = 50.
			int lss = leftScroll.getHeight();
			int value = vZoom.getScrollbarValue(lss, win.maxY);
			int vis = vZoom.getScrollbarVisible(lss, win.minY, win.maxY);
			leftScroll.setValues(lss - value, vis, 0, lss);
			leftScroll.setBlockIncrement(vis);
			leftScroll.setUnitIncrement(vis/10);
			int bss = bottomScroll.getWidth();
			// No flip is needed here: the thumb's left edge comes straight from minX.
			int hValue = hZoom.getScrollbarValue(bss, win.minX);
			int hVis = hZoom.getScrollbarVisible(bss, win.minX, win.maxX);
			bottomScroll.setValues(hValue, hVis, 0, bss);
			bottomScroll.setBlockIncrement(hVis);
			bottomScroll.setUnitIncrement(hVis/10);
		}
	}

	
	/**
	 * The flag is true only while graph.setWindow runs. The finally clears it even if setWindow
	 * throws, so later changes from other sources still move the scrollbars.
	 */
	protected void setWindow_Scrolling(GenericGraph.Window<T1, T2> win) {
		// serialized so the scrolling flag covers only this window change
		synchronized(this) {
			try {
				scrolling = true;
				graph.setWindow(win);
			} finally { scrolling = false; }
		}
	}

	
	private class VerticalAdjustmentListener implements AdjustmentListener {
		public void adjustmentValueChanged(AdjustmentEvent e) {
			Adjustable adj = e.getAdjustable();
			int quantum = adj.getMaximum();
			// Converts the thumb back to a distance from the bottom, matching the flip in
			// windowChanged. With maximum 200, value 50 and visible 30, the thumb's bottom edge is
			// 80 from the top, so val = 200 - 80 = 120, the position of the new minY.
			int val = quantum - (adj.getValue() + adj.getVisibleAmount());
			GenericGraph.Window<T1, T2> old = graph.getWindow();
			T2 worldMinY = graph.getMinimumYDatum();
			T2 worldMaxY = graph.getMaximumYDatum();
			T2 minY = vZoom.newMinAfterScroll(val, quantum,
					worldMinY, worldMaxY);
			T2 maxY = vZoom.newMaxAfterScroll(val, quantum,
					worldMinY, worldMaxY, old.minY, old.maxY);
			setWindow_Scrolling(new GenericGraph.Window<T1, T2>(
					old.minX, old.maxX,
					minY, maxY));
		}
	}

	
	private class HorizontalAdjustmentListener implements AdjustmentListener {
		public void adjustmentValueChanged(AdjustmentEvent e) {
			// The value is used as is, and the scrollbar maximum, set to the pixel width in
			// windowChanged, serves as the quantum.
			int val = e.getAdjustable().getValue();
			GenericGraph.Window<T1, T2> old = graph.getWindow();
			T1 worldMinX = graph.getMinimumXDatum();
			T1 worldMaxX = graph.getMaximumXDatum();
			T1 minX = hZoom.newMinAfterScroll(
					val, e.getAdjustable().getMaximum(),
					worldMinX, worldMaxX);
			T1 maxX = hZoom.newMaxAfterScroll(
					val, e.getAdjustable().getMaximum(),
					worldMinX, worldMaxX, old.minX, old.maxX);
			setWindow_Scrolling(new GenericGraph.Window<T1, T2>(
					minX, maxX,
					old.minY, old.maxY));
		}
	}
}
