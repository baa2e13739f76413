/*
 * Shows a two-column table of PIDs and the color chosen for each, and tells registered listeners
 * whenever the color map changes. Row order comes from the pids list while colors live in a
 * separate sorted map, so a PID can be listed without a color and a color can outlive its row.
 * Popup-menu edits in the color column and calls to setColorForPID both go through setPIDColor_.
 * That method updates the map and then hands each listener its own copy.
 */
package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.PIDTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class PIDColorChooser extends JTable {


	/**
	 * Keyed by PID; a PID with no entry has no color and its cell shows "none".
	 */
	protected Map<Integer, Color> perPid = new TreeMap<Integer, Color>();

	/**
	 * Table rows in display order; row r shows pids.get(r).
	 */
	protected List<Integer> pids = new ArrayList<Integer>();

	protected EventListenerList listeners = new EventListenerList();

	/**
	 * Column 1 gets both a swatch renderer and a popup-menu editor whose choices come from
	 * ColorMenuBuilder.
	 */
	PIDColorChooser() {
		setModel(new PidColorModel());
		addMouseListener(new PIDTable.ButtonEventForwarder(this));
		TableColumn colorColumn = getColumnModel().getColumn(1);
		colorColumn.setCellRenderer(new ColorCellRenderer());
		PIDTable.MyCellEditor<Color> cellEditor = new PIDTable.MyCellEditor<>(new ColorMenuBuilder());
		// Renders each menu entry: the null choice reads "none", and any other is a one-space
		// opaque label whose background is the color.
		cellEditor.setCellRenderer(new ListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				if (value == null) {
					return new JLabel("none");
				}
				// a blank label whose background shows the color
				String pad = " ";
				JLabel rval = new JLabel(pad);
				rval.setOpaque(true);
				rval.setBackground((Color) value);
				return rval;
			}
		});
		colorColumn.setCellEditor(cellEditor);
	}

	/**
	 * Appends the PID as a row only if it is not already listed, so repeated calls for one PID
	 * never duplicate rows.
	 */
	public void setColorForPID(int pid, Color c) {
		if (!pids.contains(pid)) {
			pids.add(pid);
		}
		setPIDColor_(pid, c);
	}

	/**
	 * Null removes the entry instead of storing null, so getValueAt yields null and the cell reads
	 * "none". Listeners are notified even when nothing changed.
	 */
	protected void setPIDColor_(int pid, Color c) {
		if (c == null) {
			perPid.remove(pid);
		} else {
			perPid.put(pid, c);
		}
		fireColorMapUpdated();
	}

	/**
	 * Replaces the rows with a copy of the given PIDs and redraws the whole table. perPid is
	 * untouched, so a PID that comes back later keeps its old color.
	 */
	public void setPIDs(Collection<Integer> pids) {
		this.pids = new ArrayList<>(pids);
		tableChanged(new TableModelEvent(getModel()));
	}

	public static final String[] COLUMN_NAMES = {
	        "PID",
	        "color"
	};

	public void addActionListener(ColorMapUpdateListener listener) {
		listeners.add(ColorMapUpdateListener.class, listener);
	}

	public interface ColorMapUpdateListener extends EventListener {
		void mapReplaced(Map<Integer, Color> newPerPid);
	}


	/**
	 * Each listener gets a fresh TreeMap copy, so a change one listener makes to its map reaches
	 * neither perPid nor the other listeners.
	 */
	protected void fireColorMapUpdated() {
		for (ColorMapUpdateListener l : listeners.getListeners(ColorMapUpdateListener.class)) {
			l.mapReplaced(new TreeMap<Integer, Color>(perPid));
		}
	}

	private class PidColorModel extends AbstractTableModel {

		public int getRowCount() {
			return pids.size();
		}

		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			Integer pid = pids.get(rowIndex);
			switch (columnIndex) {
				case 0:
					return pid;
				case 1:
					return perPid.get(pid);
				default:
					throw new IllegalArgumentException("no such column " + columnIndex);
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 1;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Only column 1 is editable, matching isCellEditable; the editor hands over a Color or
			// null.
			if (columnIndex == 1) {
				int pid = pids.get(rowIndex);
				setPIDColor_(pid, (Color) aValue);
			} else {
				throw new IllegalArgumentException("column " + columnIndex + " is not editable");
			}
		}

		@Override
		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}
	}


	public static class ColorCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The default renderer reuses one component for every cell, so the background is set
			// on every call; otherwise one cell's color would carry into the next.
			Component rval = super.getTableCellRendererComponent(table, (value == null) ? "none" : "", isSelected, hasFocus, row, column);
			if (value == null) {
				rval.setBackground(Color.GRAY);
			} else {
				rval.setBackground((Color) value);
			}
			return rval;
		}
	}


	private static class ColorMenuBuilder implements PIDTable.MenuBuilder_<Color> {

		public Color getDefaultAction() {
			return null;
		}

		/**
		 * Every row gets the same eleven choices; the leading null clears the PID's color.
		 */
		public Color[] menuOptionsForRow(int r) {
			Color[] o = {
			        null,
			        Color.WHITE,
			        Color.RED,
			        Color.GREEN,
			        Color.BLUE,
			        Color.CYAN,
			        Color.ORANGE,
			        Color.MAGENTA,
			        Color.YELLOW,
			        Color.PINK,
			        Color.BLACK
			};
			return o;
		}
	}


	/**
	 * Demo window listing five sample PIDs; prints the name of each property change on the table
	 * to standard output.
	 */
	public static void main(String[] argv) {
		Frame fr = new Frame("PID color chooser");

		PIDColorChooser x = new PIDColorChooser();
		x.setPIDs(Arrays.asList(new Integer[]{0, 480, 481, 482, 8191}));
		x.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				System.out.println(evt.getPropertyName());
			}
		});

		fr.add(new JScrollPane(x));
		fr.pack();
		fr.setVisible(true);
	}
}
