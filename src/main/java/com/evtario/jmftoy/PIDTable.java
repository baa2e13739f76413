package com.evtario.jmftoy;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** I model a GUI table where each row contains a PID and any number of
 * actions.  For any PID, there is a default action and a finite set
 * of alternate actions, displayed in a dropdown menu.  In the
 * current implementation, each row consists of the PID and one
 * "interpreter" column, followed by one column per button callback.
 * A listener must be registered to change the action associated
 * with the PID, once determined by user selection from the popup. */
public class PIDTable<T, A> extends JTable {
    private List<T> pids;
    private AdjustListener<T, A> listener;
    public static final String HEADER_INTERPRETER = "interpreter";
    protected MenuBuilder<T, A> actions;
    private static final int MAGIC_COLUMN = 2;  // currently, PIDs and "interpreters" take up 2 columns
    List<ButtonCallback<T>> buttonCallbacks;

    //-------- I N N E R   C L A S S E S --------

    /** I describe the various menu options presented by the drop-down. */
    public static interface MenuBuilder<T, A> {
        /** @return the default action */
        A getDefaultAction();
        /** @return all possible interpretations, including the default. */
        A[] menuOptions(T pid);
    }

    public static interface MenuBuilder_<A> {
        /** @return the default action */
        A getDefaultAction();
        /** @return all possible interpretations, including the default, in row pos r. */
        A[] menuOptionsForRow(int r);
    }

    /** I describe the buttons presented on each row.  All behaviour is
     * encapsulated in one event handler. */
    public static interface ButtonCallback<T> {
    	/** I go in the table header. */
    	public String getTitle();
        /** I'm the button's label. */
        public String getLabel();
        /** I fire in response to a press.
         * @param pid: whose row was the press in? */
        public void fire(T pid);
    }

    /** I listen for modifications to the PID/action mapping. */
    public static interface AdjustListener<T, A> {
        /** Called to indicate that the PID's action has been
         * adjusted.
         * @param pid: the one that was changed.
         * @param action: the new setting. */
        void pidChanged(T pid, A action);
    }

    private class MyTableModel extends AbstractTableModel {
        // for now, the actions are the things to be fed into the editor.
        protected List<Object> currActions;

        /**
         * One action per PID, stored at the same index as its PID; every row starts with the
         * default action.
         */
        MyTableModel(Object defaultAction) {
            int n = pids.size();
            currActions = new ArrayList<Object>(n);
            for (int i = 0; i < n; i++)
                currActions.add(defaultAction);
        }

        /* See instance description of "the magic constant". */
        public int getRowCount() {
            return pids.size();
        }

        public int getColumnCount() {
            // The PID and interpreter columns come first, then one per button callback; with 3
            // callbacks there are 5 columns, and columns 2..4 map to callbacks 0..2.
            return 2 + buttonCallbacks.size();
        }

        public String getColumnName(int columnIndex) {
            if (columnIndex >= MAGIC_COLUMN) {
                return buttonCallbacks.get(columnIndex - MAGIC_COLUMN).getTitle();
            }
            switch (columnIndex) {
            case 0: return "PID";
            case 1: return HEADER_INTERPRETER;
            default:
                throw new IllegalArgumentException(MessageFormat.format(
                        Messages.getString("PIDTable.8"), Integer
                        .valueOf(columnIndex)));
            }
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return (columnIndex==1);    // only the interpreter column is editable
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex >= MAGIC_COLUMN) {
                return buttonCallbacks.get(columnIndex - MAGIC_COLUMN).getLabel();
            }
            switch (columnIndex) {
            case 0: return pids.get(rowIndex);
            case 1: return currActions.get(rowIndex);
            default:
                throw new IllegalArgumentException(MessageFormat.format(Messages.getString("PIDTable.8"),
                    Integer
                    .valueOf(columnIndex)));
            }
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            switch(columnIndex) {
            case 0:
                throw new IllegalArgumentException(Messages.getString("PIDTable.10"));
            case 1:
                // The new action is stored before the listener hears of it, so the listener sees
                // the table already updated; the cast to A is unchecked.
                currActions.set(rowIndex, aValue);
                listener.pidChanged(pids.get(rowIndex), (A) aValue);
                break;
            default:
                throw new IllegalArgumentException(MessageFormat.format(
                        Messages.getString("PIDTable.8"), Integer
                        .valueOf(columnIndex)));
            }
        }

        /** @param rowPos: where to insert the new PID.  It would
         * go just above the row in that position.
         * @param pid: the PID, associated with a new row.
         * @param action: what the new row does. */
        public void addRow(int rowPos, T pid, Object action) {
            // Both lists must grow at the same index before the event fires, or the table would
            // read a row whose action is missing.
            pids.add(rowPos, pid);
            currActions.add(rowPos, action);
            fireTableRowsInserted(rowPos, rowPos);
        }

        /**
         * Both lists shrink at the same index to keep PID and action aligned.
         */
        public void removeRow(int rowPos) {
            pids.remove(rowPos);
            currActions.remove(rowPos);
            fireTableRowsDeleted(rowPos, rowPos);
        }
    }

    /** I edit a cell through a drop-down of the options for its row. */
    public static class MyCellEditor<A> extends AbstractCellEditor
        implements TableCellEditor {

        private MenuBuilder_<A> menuBuilder;
        private JComboBox popup = null;
        protected ListCellRenderer renderer;

        public MyCellEditor(MenuBuilder_<A> items) {
            menuBuilder = items;
        }

        public Object getCellEditorValue() {
            // Only valid after getTableCellEditorComponent has built the combo box; before the
            // first edit the popup is still null.
            return popup.getSelectedItem();
        }

        @Override
        public Component getTableCellEditorComponent(
                JTable table, Object value,
                boolean isSelected,
                int row, int column) {
            // note use of row index to classify this...
            popup = new JComboBox(menuBuilder.menuOptionsForRow(row));
            if (renderer != null)
                popup.setRenderer(renderer);

            popup.addPopupMenuListener(
                    new PopupMenuListener() {
                        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
                        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
                        // Cancelling the menu leaves the cell's stored action unchanged.
                        public void popupMenuCanceled(PopupMenuEvent e) {
                            // whatever they already had, they had...
                            fireEditingCanceled();
                        }});

            popup.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Any selection ends the edit, and JTable then writes the chosen item
                            // through setValueAt.
                            fireEditingStopped();
                        }});

            popup.setSelectedItem(value);
            return popup;
        }

        /**
         * Applies only to combo boxes built after this call.
         */
        public void setCellRenderer(ListCellRenderer x) {
            this.renderer = x;
        }
    }

    protected class ButtonCellRenderer
    implements TableCellRenderer {
        ArrayList<JButton>[] columns;

        /**
         * One button cache per callback column, indexed by row.
         */
        protected ButtonCellRenderer() {
        	// This isn't freed anywhere; it doesn't have to be.
            columns = new ArrayList[buttonCallbacks.size()];
            for (int i = 0; i < buttonCallbacks.size(); ++i) {
            	columns[i] = new ArrayList<JButton>();
            }
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            String text = (String) value;
            int callbackIndex = table.convertColumnIndexToModel(column) - MAGIC_COLUMN;
            ArrayList<JButton> buttonColumn = columns[callbackIndex];
            // After padding, row is either a valid index or exactly the next one to append; with 2
            // cached entries and row 5, three nulls are added and the button goes at index 5.
            while (buttonColumn.size() < row) { buttonColumn.add(null); }   // pad the cache up to this row
            JButton rval;
            // A cached button is reused, so its label stays whatever text it was first made with.
            if (row < buttonColumn.size()) {
            	rval = buttonColumn.get(row);
                if (rval == null) {
                	rval = manufactureButton(text, callbackIndex, row);
                	buttonColumn.set(row, rval);
                }
            } else { // not cached yet
                rval = manufactureButton(text, callbackIndex, row);
            	buttonColumn.add(rval);
            }
            return rval;
        }

        private JButton manufactureButton(String text, int callbackIdx, int row) {
            JButton rval = new JButton(text);
            rval.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The PID is looked up by row when the button fires, so after rows shift the
                    // button fires for whatever PID is now in that row.
                    buttonCallbacks.get(callbackIdx).fire(pids.get(row));
                }
            });
            return rval;
        }
    }

    /** I forward mouse events on the table to the button rendered in
     * the cell under the mouse, translated into that cell's coordinates.
     * <P>
     * The elements in the cell aren't activated until the button is
     * pressed, so a selected, but not active, cell may render as a
     * cell without a button on it.
     */
	public static class ButtonEventForwarder implements MouseListener {
		private JTable table;

		public ButtonEventForwarder(JTable table) {
			this.table = table;
		}

		private void forwardEventToButton(MouseEvent evt) {
			TableColumnModel columnModel = table.getColumnModel();
			// Returns -1 when x is past the last column, which the range check below rejects.
			int column = columnModel.getColumnIndexAtX(evt.getX());
			// Assumes every row has the same height; y=40 with 16-pixel rows gives row 2.
			int row = evt.getY() / table.getRowHeight();
			if (row >= table.getRowCount() || row < 0
					|| column >= table.getColumnCount() || column < 0)
				// => table not naturally full-height
				return;
			TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
			// The renderer hands back its cached button for this cell, so the event reaches the
			// button that carries the callback listener.
			Component component = table.prepareRenderer(cellRenderer, row,
					column);
			if (component instanceof JButton) {
				Rectangle cellBounds = table
						.getCellRect(row, column, false);
				// A rendered button has no size of its own until it is given the cell's bounds.
				component.setBounds(cellBounds);
				JButton button = (JButton) component;
				// Coordinates are made relative to the cell; a click at (130, 40) in a cell at
				// (100, 32) becomes (30, 8).
				MouseEvent buttonEvent = new MouseEvent(button,
						evt.getID(), evt.getWhen(), evt.getModifiers(),
						evt.getX() - cellBounds.x, evt.getY()
								- cellBounds.y, evt.getClickCount(), evt
								.isPopupTrigger(), evt.getButton());
				button.dispatchEvent(buttonEvent);
				// The button is not a live child of the table, so its pressed look shows only
				// after a repaint.
				table.repaint();
			}
		}

		public void mouseClicked(MouseEvent e) {
			forwardEventToButton(e);
		}

		public void mousePressed(MouseEvent e) {
			forwardEventToButton(e);
		}

		public void mouseReleased(MouseEvent e) {
			forwardEventToButton(e);
		}

		public void mouseEntered(MouseEvent e) {
			forwardEventToButton(e);
		}

		public void mouseExited(MouseEvent e) {
			forwardEventToButton(e);
		}
	}

    //-------- I M P L E M E N T A T I O N --------

    public PIDTable(Collection<T> pids, MenuBuilder<T,A> actions, AdjustListener<T,A> listener) {
        // With no callbacks the table has only the PID and interpreter columns.
        this(pids, actions, listener, new LinkedList<ButtonCallback<T>>());
    }

    public PIDTable(Collection<T> pids, MenuBuilder<T,A> actions,
            AdjustListener<T,A> listener, List<ButtonCallback<T>> buttonCallbacks) {
        // Copied so that refresh and row edits never change the caller's collection.
        this.pids = new ArrayList<T>(pids);
        this.listener = listener;
        this.actions = actions;
        this.buttonCallbacks = buttonCallbacks;
		Object defaultAction = this.actions.getDefaultAction();
		setModel(new MyTableModel(defaultAction));
        // Columns exist only once the model is set, so renderers must be attached afterwards.
        for (int i = 0; i < buttonCallbacks.size(); ++i) {
            getColumnModel().getColumn(MAGIC_COLUMN + i).setCellRenderer(new ButtonCellRenderer());
        }
        addMouseListener(new ButtonEventForwarder(this));
        // Found by header name, which relies on getColumnName returning HEADER_INTERPRETER for
        // column 1.
        TableColumn tc = getColumn(HEADER_INTERPRETER);
        tc.setCellEditor(new MyCellEditor(new MenuBuilder3()));
    }

    /** I adjust the table to reflect a new or modified
     * set of PIDs.
     * @param newPids_
     *      PIDs not already in the table get the default action. */
    public void refresh(Collection<T> newPids_) {
        // Copied because the model changes pids while this walk reads the old order.
        List<T> oldPids = new ArrayList<T>(pids);
        List<T> newPids = new ArrayList<T>(newPids_);
        int i=0, j=0;
        Object defaultAction = actions.getDefaultAction();
        MyTableModel model = (MyTableModel) getModel();
        // While this loop runs, model rows before j equal newPids[0..j), followed by oldPids from
        // i on; a mismatch drops an old PID absent from the rest of newPids, otherwise inserts
        // the new PID and keeps the old row for later comparison.
        while (i < oldPids.size() && j < newPids.size()) {
            T oldPid = oldPids.get(i);
            T newPid = newPids.get(j);
            if (oldPid.equals(newPid)) {
                ++i; ++j;
                continue;
            }
            // Old [1,2,3] and new [1,3] remove the old 2, so the kept 3 keeps its action.
            if (!newPids.subList(j, newPids.size()).contains(oldPid)) {
                model.removeRow(j);
                ++i;
                continue;
            }
            model.addRow(j, newPid, defaultAction);
            ++j;
        }
        // drop the rest of the old PIDs, if any
        for (; i < oldPids.size(); ++i) {
            // Each removal shifts the next old row into position j, so the same index is removed
            // every time.
            model.removeRow(j);
        }
        for (; j < newPids.size(); ++j) {
            model.addRow(j, newPids.get(j), defaultAction);
        }
    }

    public static void main(String[] argv) {
        JFrame f = new JFrame("testing PID table");
        PIDTable<Integer, String> x = new PIDTable<Integer, String>(
                Arrays.asList(new Integer[] { 0, 480, 481, 482, 8191 }),
                new MenuBuilder<Integer, String>() {
					public String getDefaultAction() {
						return "booty";
					}

					public String[] menuOptions(Integer pid) {
						return menuOptionsForRow(0);
					}

					public String[] menuOptionsForRow(int row) {
						return new String[]{"booty", "shake", "groove"};
					}
                },
                new AdjustListener<Integer, String>() {
                    public void pidChanged(Integer pid, String newAction) {
                        System.out.println("PID"+pid+" = "+newAction);
                    }});
        f.getContentPane().add(x);
        f.pack();
        f.setVisible(true);
    }

    /**
     * Adapts the per-PID MenuBuilder to the per-row MenuBuilder_ the editor uses, looking the PID
     * up at edit time.
     */
    protected class MenuBuilder3 implements MenuBuilder_{

        public MenuBuilder3()   {
        }

        public Object getDefaultAction() {
            return actions.getDefaultAction();
        }

        public Object[] menuOptionsForRow(int r) {
            return actions.menuOptions(pids.get(r));
        }
    }
}
