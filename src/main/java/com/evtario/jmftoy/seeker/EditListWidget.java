/*
 * Shows an edit list as a table of avail edits and lets the user stamp the player's current time
 * stamp into each edit's timing columns. The buttons read the time from the Cursor, check it
 * against the edit list's base DTS and the selected row, change or add an AvailEdit, then tell the
 * table model and ask the player to redraw. Two selection listeners, one for rows and one for
 * columns, build up the selected cell in newSelected. Once the selection settles on a new cell, it
 * is copied into oldSelected and that cell's time stamp goes to the SelectionListener. Backspace
 * or delete clears the timing field of the cell in oldSelected.
 */
package com.evtario.jmftoy.seeker;

import com.evtario.jmftoy.decoders.TimeStamp;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * GUI for manipulating DPI EditLists.
 */
public class EditListWidget extends JPanel {
	/**
	 * Interface allowing the player to give us its current time code.
	 */
	public interface Cursor {
		/**
		 * @return current PTS time stamp
		 */
		TimeStamp getCurrentPTS();

		/**
		 * Called after an edit is added or removed and after a button changes an edit's timing;
		 * clearing a field with a key does not call it.
		 */
		void pleaseRedraw();
	}

	/**
	 * Told the time stamp of the selected cell, only when the selection settles on one of the four
	 * timing columns and that cell holds a value.
	 */
	public interface SelectionListener {
		public void timecodeSelected(TimeStamp tc);
	}

	/**
	 * Picks the ad unit for an edit created by the add button, from the cursor time at which it
	 * was added.
	 */
	public interface DefaultAdUnitForTime {
		public AvailEdit.AdUnit forTime(TimeStamp pts);
	}

	/**
	 * Sorts a time into pre-roll, post-roll or replacement by how close it is to the first or last
	 * PTS of the stream. For example, with preSeconds 2 and a time 1 second after firstPTS, the
	 * gap is 90000 ticks, which is less than 180000, so the result is PRE_ROLL.
	 */
	public static class RegularAdUnitForTime implements DefaultAdUnitForTime {
		/**
		 * Window lengths in seconds; they are turned into 90 kHz ticks when compared.
		 */
		double preSeconds;
		double postSeconds;
		TimeStamp firstPTS;
		TimeStamp lastPTS;

		/**
		 * Takes the stream bounds from the firstPTS and lastPTS fields of ip.
		 */
		public RegularAdUnitForTime(double preSeconds, double postSeconds, MPEGFrameFactory.IP ip) {
			this(ip.firstPTS, preSeconds, postSeconds, ip.lastPTS);
		}

		public RegularAdUnitForTime(TimeStamp firstPTS, double preSeconds, double postSeconds, TimeStamp lastPTS) {
			this.preSeconds = preSeconds;
			this.postSeconds = postSeconds;
			this.firstPTS = firstPTS;
			this.lastPTS = lastPTS;
		}

		@Override
		public AvailEdit.AdUnit forTime(TimeStamp pts) {
			// The pre-roll test runs first, so a time that falls in both windows (a short stream)
			// is PRE_ROLL.
			if (sensiblePreRoll(pts))
				return AvailEdit.AdUnit.PRE_ROLL;
			if (sensiblePostRoll(pts))
				return AvailEdit.AdUnit.POST_ROLL;
			return AvailEdit.AdUnit.REPLACEMENT;
		}

		public boolean sensiblePostRoll(TimeStamp pts) {
			// The comparison is strict, so a time exactly postSeconds before lastPTS is not
			// post-roll.
			return (lastPTS.minus(pts) < postSeconds * 90000);
		}

		public boolean sensiblePreRoll(TimeStamp pts) {
			return (pts.minus(firstPTS) < preSeconds * 90000);
		}

	}

	/**
	 * Read live by the table model; setAvails replaces this reference.
	 */
	public EditList edits;
	private JTable table;
	private EditTableModel tableModel;
	private Cursor cursor;
	private JButton addButton;
	private JButton removeButton;
	private JButton inButton;
	private JButton outButton;
	protected JButton bumperOut;
	protected JButton bumperIn;
	public static final int AD_ID_LENGTH = 12;
	/**
	 * Holds the last value given to setDTSButtonEnable; the thread it starts reads it.
	 */
	public boolean buttonEnable = true;
	/**
	 * Last settled selected cell, with x the column and y the row; -1 means nothing is selected
	 * yet.
	 */
	protected Point oldSelected = new Point(-1, -1);
	/**
	 * Filled in one coordinate at a time by the row and column selection listeners.
	 */
	protected Point newSelected = new Point(-1, -1);
	SelectionListener listener;
	/**
	 * Choices for the Avail Type column editor; element 0 is the default for new edits, so the
	 * array must not be empty.
	 */
	protected Object[] replaceabilitySet;
	protected DefaultAdUnitForTime adUnitFactory;

	/**
	 *
	 * @param e
	 *            initial AvailList to manipulate
	 * @param cursor
	 *            interface to player for current time
	 * @param listener
	 *            callback for table selection events
	 * @param replaceabilitySet
	 *            localizable strings for replaceability cell editor
	 * @param adUnitFactory
	 *            allow external override of default adUnit computation
	 */
	public EditListWidget(EditList e, Cursor cursor, SelectionListener listener, Object[] replaceabilitySet,
			DefaultAdUnitForTime adUnitFactory) {
		super(new BorderLayout());
		this.edits = e;
		this.cursor = cursor;
		this.listener = listener;
		this.replaceabilitySet = replaceabilitySet;
		this.adUnitFactory = adUnitFactory;
		tableModel = new EditTableModel();
		table = new JTable(tableModel);
		add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
		// Column selection is needed so the column listener can report which timing column was
		// picked.
		table.setColumnSelectionAllowed(true);
		table.getSelectionModel().addListSelectionListener(new TableSelectionListener() {
			@Override
			public void setCoord() {
				newSelected.y = table.getSelectionModel().getMinSelectionIndex();
			}
		});

		TableColumnModel tcm = table.getColumnModel();
		tcm.getSelectionModel().addListSelectionListener(new TableSelectionListener() {
			@Override
			public void setCoord() {
				newSelected.x = tcm.getSelectionModel().getMinSelectionIndex();
			}
		});

		JComboBox replaceabilityComboBox = new JComboBox(replaceabilitySet);
		// Index 5 is the "Avail Type" column in names.
		TableColumn replaceabilityColumn = tcm.getColumn(5);
		replaceabilityColumn.setCellEditor(new DefaultCellEditor(replaceabilityComboBox));
		replaceabilityColumn.setPreferredWidth(180);

		JComboBox adUnitComboBox = new JComboBox(AvailEdit.adUnitValues());
		// Index 6 is the "Ad unit" column; its choices come from AvailEdit.adUnitValues.
		TableColumn adUnitColumn = tcm.getColumn(6);
		adUnitColumn.setCellEditor(new DefaultCellEditor(adUnitComboBox));
		adUnitColumn.setPreferredWidth(180);

		add(makeButtonBox(), BorderLayout.SOUTH);
		setPreferredSize(new Dimension(400, 500));
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent evt) {
				char ch = evt.getKeyChar();
				// Backspace and delete both clear the cell's field.
				if (('\b' == ch) || ('\177' == ch)) {
					clearField();
				}
			}

		});
	}

	/**
	 * Works on oldSelected, the last settled cell, not on whatever the table shows as selected
	 * right now. Columns other than 0, 2 and 3 change nothing, but the row is still reported as
	 * updated.
	 */
	private void clearField() {
		// The stored row may be past the end after a remove or setAvails.
		if (oldSelected.y < 0 || oldSelected.y >= edits.size()) {
			return;
		}
		AvailEdit ed = edits.get(oldSelected.y);
		switch (oldSelected.x) {
		case 0:
			ed.early = null;
			break;
		case 1: // avail IN cannot be cleared
			break;
		case 2:
			ed.out = null;
			break;
		case 3:
			ed.late = null;
			break;
		}
		tableModel.updated(oldSelected.y);
	}

	public void setAvails(EditList newAvails) {
		tableModel.setAvails(newAvails);
	}

	private JPanel makeButtonBox() {
		// Two columns, as many rows as needed; the six buttons make three rows.
		JPanel buttonBox = new JPanel(new GridLayout(0, 2));
		addButton = new JButton(Messages.getString("EditListWidget.0"));
		buttonBox.add(addButton);
		addButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				TimeStamp tm = getTimeCursor();
				if (tm == null) {
					errorDialog(Messages.getString("EditListWidget.1"));
					return;
				}
				// Times at or before the base DTS are refused, as they are in AlterEdit.
				if (tm.le(edits.baseDTS)) {
					errorDialog(Messages.getString("EditListWidget.2"));
					return;
				}
				// The new edit gets the cursor time, the first replaceability choice and the ad
				// unit that adUnitFactory picks for that time.
				edits.add(new AvailEdit(tm, defaultReplaceability(), adUnitFactory.forTime(tm)));
				// addTail reports the last index as the new row.
				tableModel.addTail();
				cursor.pleaseRedraw();
				// select last row
				int idx = edits.size() - 1;
				table.getSelectionModel().setSelectionInterval(idx, idx);
			}

		});
		removeButton = new JButton(Messages.getString("EditListWidget.3"));
		buttonBox.add(removeButton);
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The table has no sorter, so the selected view row is used directly as the list
				// index.
				int idx = getAvailIndex();
				if (idx < 0) {
					errorDialog(Messages.getString("EditListWidget.4"));
					return;
				}
				edits.remove(idx);
				tableModel.removed(idx);
				cursor.pleaseRedraw();
			}
		});
		inButton = new JButton(Messages.getString("EditListWidget.5"));
		buttonBox.add(inButton);
		inButton.addActionListener(new SetAvailIn());
		outButton = new JButton(Messages.getString("EditListWidget.6"));
		buttonBox.add(outButton);
		outButton.addActionListener(new SetAvailOut());
		bumperOut = new JButton(Messages.getString("EditListWidget.7"));
		buttonBox.add(bumperOut);
		bumperOut.addActionListener(new SetBumperOut());
		bumperIn = new JButton(Messages.getString("EditListWidget.8"));
		buttonBox.add(bumperIn);
		bumperIn.addActionListener(new SetBumperIn());
		return buttonBox;
	}

	/**
	 * An empty replaceabilitySet makes this throw ArrayIndexOutOfBoundsException.
	 */
	private Object defaultReplaceability() {
		return replaceabilitySet[0];
	}

	/**
	 * Return DPI avail index of the selected table row.
	 */
	private int getAvailIndex() {
		// Returns -1 when no row is selected; callers treat that as "no avail chosen".
		return table.getSelectedRow();
	}

	private TimeStamp getTimeCursor() {
		return cursor.getCurrentPTS();
	}

	/**
	 * Enables or disables the add button and the four timing buttons, leaving remove as it is. The
	 * change is made from a new thread named "buttonEnable".
	 */
	public void setDTSButtonEnable(boolean enable) {
		buttonEnable = enable;
		new Thread(new Runnable() {
			@Override
			public void run() {
				addButton.setEnabled(buttonEnable);
				inButton.setEnabled(buttonEnable);
				outButton.setEnabled(buttonEnable);
				bumperOut.setEnabled(buttonEnable);
				bumperIn.setEnabled(buttonEnable);
			}
		}, "buttonEnable").start(); //$NON-NLS-1$
	}

	/**
	 * The order of these headers fixes the column indices used by getPCRs, clearField, the table
	 * model and the combo box editors at 5 and 6.
	 */
	public static final String names[] = { "bumper OUT",   //$NON-NLS-1$
											"avail IN",    //$NON-NLS-1$
											"avail OUT",   //$NON-NLS-1$
											"bumper IN", //$NON-NLS-1$
											"AD-ID/ISCI", //$NON-NLS-1$
											"Avail Type",  //$NON-NLS-1$
											"Ad unit",      //$NON-NLS-1$
										};

	/**
	 * Convert DPI PCR row index and column to TimeStamp.
	 *
	 * @param row
	 * @param column
	 *            index
	 * @return corresponding PCR TimeStamps
	 */
	protected TimeStamp getPCRs(int row, int column) {
		// A null result, for a bad row or a non-timing column, stops the selection listener from
		// notifying.
		if (row < 0 || row >= edits.size())
			return null;
		AvailEdit edit = edits.get(row);
		switch (column) {
		case 0:
			return edit.early;
		case 1:
			return edit.in;
		case 2:
			return edit.out;
		case 3:
			return edit.late;
		default:
			return null;
		}
	}

	/**
	 * Reads the outer edits field on every call, so setAvails only has to swap the reference and
	 * fire a full data change.
	 */
	private class EditTableModel extends AbstractTableModel {
		EditTableModel() {
			super();
		}

		@Override
		public String getColumnName(int column) {
			return names[column];
		}

		@Override
		public int getRowCount() {
			return edits.size();
		}

		@Override
		public int getColumnCount() {
			return names.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			AvailEdit edit = edits.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return edits.asHMSf(edit.early);
			case 1:
				return edits.asHMSf(edit.in);
			case 2:
				return edits.asHMSf(edit.out);
			case 3:
				return edits.asHMSf(edit.late);
			case 4:
				return edit.id;
			case 5:
				return edit.replaceability;
			case 6:
				return edit.adUnit;
			default:
				// Only reachable with a column index outside the seven in names.
				throw new IllegalArgumentException(Messages.getString("EditListWidget.15") + columnIndex);
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The timing columns are read-only here; they change only through the buttons or
			// clearField.
			switch (columnIndex) {
			case 0:
				return false;
			case 1:
				return false;
			case 2:
				return false;
			case 3:
				return false;
			case 4:
				return true;
			case 5:
				return true;
			case 6:
				return true;
			default:
				return false;
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			AvailEdit edit = edits.get(rowIndex);
			switch (columnIndex) {
			case 4:
				
				// The ID is stored before it is checked, so an invalid ID stays in the edit and
				// the user only sees a dialog.
				String adID = (String) aValue;
				edit.id = adID;
				complainIfBadAdID(adID);
				return;
			case 5:
				edit.replaceability = aValue;
				return;
			case 6:
				// The cast holds because column 6's editor offers only AvailEdit.adUnitValues.
				edit.adUnit = (AvailEdit.AdUnit) aValue;
				return;
			default:
				return;
			}
		}

		public void addTail() {
			// Assumes the new edit is the last element, the one just added.
			int sz = edits.size();
			fireTableRowsInserted(sz - 1, sz - 1);
		}

		public void removed(int idx) {
			fireTableRowsDeleted(idx, idx);
		}

		public void updated(int idx) {
			fireTableRowsUpdated(idx, idx);
		}

		public void setAvails(EditList newAvails) {
			EditListWidget.this.edits = newAvails;
			fireTableDataChanged();
		}
	}

	/**
	 * Complain if proposed Ad-ID is not valid.
	 *
	 * The proposed Ad-ID is required to be either an ISCI code (4 alpha + 4
	 * numeric) or else exactly AD_ID_LENGTH characters, not containing any
	 * '|', ';' or ',' characters.
	 *
	 * @param adID
	 */
	private void complainIfBadAdID(String adID) {
		// An empty or null ID is accepted without complaint.
		if (adID == null || adID.length() == 0) {
			return;
		}

		// The ID passes if it meets either form.
		if (!isGoodAdID(adID) && !isGoodISCI(adID)) {
			errorDialog(Messages.getString("EditListWidget.16") + "\n" + //$NON-NLS-1$
					Messages.getString("EditListWidget.18") + "\n" + //$NON-NLS-1$
					Messages.getString("EditListWidget.20"));
			return;
		}
	}

	/**
	 * Exactly eight characters: four letters, then four digits. For example, "ABCD1234" passes,
	 * and "ABC12345" fails at index 3. Character.isLetter accepts any Unicode letter, not only
	 * ASCII.
	 */
	public static boolean isGoodISCI(String adID) {
		int length = adID.length();
		if (length != 8) {
			return false;
		}

		for (int i = 0; i < length; i++) {
			char ch = adID.charAt(i);
			if (i < 4) {
				if (!Character.isLetter(ch)) {
					// ISCI prefix must be alphabetic
					return false;
				}
			} else {
				if (!Character.isDigit(ch)) {
					// ISCI suffix must be numeric
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Exactly AD_ID_LENGTH (12) characters of any kind except '|', ';' and ','.
	 */
	private static boolean isGoodAdID(String adID) {
		int length = adID.length();
		if (length != AD_ID_LENGTH) {
			return false;
		}

		for (int i = 0; i < length; i++) {
			char ch = adID.charAt(i);
			if (ch == '|' || ch == ';' || ch == ',') {
				return false;
			}
		}
		return true;
	}

	private void errorDialog(String msg) {
		JOptionPane.showMessageDialog(this, msg, Messages.getString("EditListWidget.21"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * An inner class, so showDialog can use the widget's errorDialog as its parent.
	 */
	public class ValidationException extends Exception {
		public ValidationException(String message) {
			super(message);
		}

		public void showDialog() {
			errorDialog(getLocalizedMessage());
		}
	}

	/**
	 * Runs the shared checks in this order: a cursor time exists, a row is selected, the time is
	 * after the base DTS. It then runs the subclass's ordering check and change. The first check
	 * that fails shows its message, and the edit is left as it was.
	 */
	private abstract class AlterEdit implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				TimeStamp tm = getTimeCursor();
				if (tm == null) {
					throw new ValidationException(Messages.getString("EditListWidget.22"));
				}
				int idx = getAvailIndex();
				if (idx < 0) {
					throw new ValidationException(Messages.getString("EditListWidget.23"));
				}
				if (tm.le(edits.baseDTS)) {
					// Disallow time stamps at or before the base DTS.
					throw new ValidationException(Messages.getString("EditListWidget.24"));
				}
				AvailEdit edit = edits.get(idx);
				alterEdit(tm, edit);
				tableModel.updated(idx);
				cursor.pleaseRedraw();
				// The overlap check runs after the change is made and shown, so an overlapping
				// edit stays changed and the dialog only warns.
				if (edits.checkOverlap(edit)) {
					throw new ValidationException(Messages.getString("EditListWidget.25"));
				}
			} catch (ValidationException e) {
				e.showDialog();
			}
		}

		protected abstract void alterEdit(TimeStamp tm, AvailEdit edit) throws ValidationException;
	}

	/**
	 * A null time stamp counts as passing, so an unset field never limits the new time.
	 */
	public static boolean nullOrLT(TimeStamp ts, TimeStamp tm) {
		return ts == null || ts.lt(tm);
	}

	public static boolean nullOrGT(TimeStamp ts, TimeStamp tm) {
		return ts == null || ts.gt(tm);
	}

	public static boolean nullOrLE(TimeStamp ts, TimeStamp tm) {
		return ts == null || ts.le(tm);
	}

	/**
	 * Commits any cell edit in progress, for example an Ad-ID still being typed.
	 */
	public void stopCellEditing() {
		TableCellEditor cellEditor = table.getCellEditor();
		if (cellEditor != null)
			cellEditor.stopCellEditing();
	}

	private class SetBumperOut extends AlterEdit {
		private SetBumperOut() {
			super();
		}

		@Override
		protected void alterEdit(TimeStamp tm, AvailEdit edit) throws ValidationException {
			// Bumper OUT must come before avail IN, avail OUT and bumper IN; the current bumper
			// OUT is not checked. edit.in is dereferenced directly, since clearField never clears
			// it.
			if (tm.ge(edit.in))
				throw new ValidationException(Messages.getString("EditListWidget.26"));
			if (!nullOrGT(edit.out, tm))
				throw new ValidationException(Messages.getString("EditListWidget.27"));
			if (!nullOrGT(edit.late, tm))
				throw new ValidationException(Messages.getString("EditListWidget.28"));
			edit.early = tm;
		}
	}

	private class SetAvailIn extends AlterEdit {
		private SetAvailIn() {
			super();
		}

		@Override
		protected void alterEdit(TimeStamp tm, AvailEdit edit) throws ValidationException {
			// Avail IN must fall after any bumper OUT and before any avail OUT and bumper IN. For
			// example, with early at 100 and out at 500, a time of 300 is accepted.
			if (!nullOrLT(edit.early, tm))
				throw new ValidationException(Messages.getString("EditListWidget.29"));
			if (!nullOrGT(edit.out, tm))
				throw new ValidationException(Messages.getString("EditListWidget.30"));
			if (!nullOrGT(edit.late, tm))
				throw new ValidationException(Messages.getString("EditListWidget.31"));
			edit.in = tm;
		}
	}

	private class SetAvailOut extends AlterEdit {
		private SetAvailOut() {
			super();
		}

		@Override
		protected void alterEdit(TimeStamp tm, AvailEdit edit) throws ValidationException {
			// Avail OUT must fall after bumper OUT and avail IN, and before bumper IN.
			if (!nullOrLT(edit.early, tm))
				throw new ValidationException(Messages.getString("EditListWidget.32"));
			if (edit.in.ge(tm))
				throw new ValidationException(Messages.getString("EditListWidget.33"));
			if (!nullOrGT(edit.late, tm))
				throw new ValidationException(Messages.getString("EditListWidget.34"));
			edit.out = tm;
		}
	}

	private class SetBumperIn extends AlterEdit {
		private SetBumperIn() {
			super();
		}

		@Override
		protected void alterEdit(TimeStamp tm, AvailEdit edit) throws ValidationException {
			// Bumper IN must come after bumper OUT, avail IN and avail OUT, each of which counts
			// as passing when null except avail IN.
			if (!nullOrLT(edit.early, tm))
				throw new ValidationException(Messages.getString("EditListWidget.35"));
			if (edit.in.ge(tm))
				throw new ValidationException(Messages.getString("EditListWidget.36"));
			if (!nullOrLT(edit.out, tm))
				throw new ValidationException(Messages.getString("EditListWidget.37"));
			edit.late = tm;
		}

	}

	/**
	 * The row and column listeners share this logic and differ only in which coordinate setCoord
	 * writes.
	 */
	private abstract class TableSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent evt) {
			// The coordinate is recorded even while the selection is still adjusting, so the final
			// event sees the full cell.
			setCoord();
			if (evt.getValueIsAdjusting() || newSelected.equals(oldSelected))
				return;
			// A copy is taken, so later writes to newSelected do not change oldSelected and the
			// equality test still works.
			oldSelected = new Point(newSelected);
			// y is the row and x is the column.
			TimeStamp tm = getPCRs(oldSelected.y, oldSelected.x);
			if (tm != null)
				listener.timecodeSelected(tm);
		}

		public abstract void setCoord();
	}

}
