/*
 * Renders an SDV channel list descriptor as header text, a channels table and a hex view of the
 * descriptor bytes. The decoder's channel list holds either decoded Channel entries or Throwables.
 * The Throwables become stack traces in the text, and funkyTable flattens the Channels into table
 * rows. The nested renderer paints the null cells left by that flattening grey, which sets
 * continuation rows apart from a channel's first row.
 */
package com.evtario.jmftoy.pi.sdv;

import com.evtario.jmftoy.ExceptionPanel;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.decoders.sdv.SDBChannelListDescriptor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.TreeNode;

public class SDBChannelList extends UnknownDescriptor<SDBChannelListDescriptor> {

	public static final String DESCRIPTION="SDV channel list";

	public SDBChannelList(TreeNode parent, SDBChannelListDescriptor dec) {
		super(parent,dec);
	}

	@Override
	public long getLength() {
		return dec.getLength();
	}
	@Override
	public Component getReadout() {
		StringBuffer msg=new StringBuffer();
		msg.append("SDV channel list\n===\n");
		msg.append(baseReport());
		msg.append(
				report(dec, "channel list count")
				+ report(dec, "descriptor sequence no")
				);
		// Decode failures for single channels sit in the same list as the channels, so they are
		// reported here rather than in the table.
		for(Object o : ((SDBChannelListDescriptor)dec).channels) {
			if(o instanceof Throwable) {
				msg.append(ExceptionPanel.stringStackTrace((Throwable)o));
			}
		}
        Box b=Box.createVerticalBox();
        b.add(scrolledText(msg));
        JScrollPane rval=funkyTable();
        b.add(rval);
        return
        	topAndBottom(
        			new JScrollPane(b),
        			new JScrollPane(new HexTextPane(((SDBChannelListDescriptor)dec).buffer))
        			);
	}
	/**
	 * Each Channel produces one row with both counts plus its first TSID group id and source id,
	 * then one more row for each further index up to the larger count, with the count cells left
	 * null. For 3 groups and 1 source the rows are [3,1,g0,s0], [-,-,g1,-] and [-,-,g2,-]. A
	 * channel with both counts zero still yields one row, whose id cells stay null.
	 */
	protected JScrollPane funkyTable() {
		List<Object[]> rows=new ArrayList<Object[]>();
		// The loop runs to the decoded channel list count and indexes the channels list directly,
		// so that list must hold at least that many entries; Throwable entries are skipped.
		for(int i=0 ; i < dec.getChannelListCount() ; i++) {
			Object o=((SDBChannelListDescriptor)dec).channels.get(i);
			if(o instanceof SDBChannelListDescriptor.Channel) {
				SDBChannelListDescriptor.Channel channel=(SDBChannelListDescriptor.Channel)o;
				int tsidGroupCount=channel.getTsidGroupCount();
				int sourceIdCount=channel.getSourceIdCount();
				Object row[]=new Object[4];
				row[0]=tsidGroupCount;
				row[1]=sourceIdCount;
				if(0 < tsidGroupCount) row[2]=channel.getTsidGroupId(0);
				if(0 < sourceIdCount) row[3]=channel.getSourceId(0);
				rows.add(row);
				// The loop continues until both id lists are exhausted, filling only the cells
				// whose index lies within that list's count.
				for(int j=1 ; j < tsidGroupCount || j < sourceIdCount ; j++) {
					row=new Object[4];
					if(j<tsidGroupCount) row[2]=channel.getTsidGroupId(j);
					if(j<sourceIdCount) row[3]=channel.getSourceId(j);
					rows.add(row);
				}
			}
		}
		Object[][] rowData=rows.toArray(new Object[rows.size()][]);
		Object[] columnObjects = { "tsid group count", "source id count", "tsid group id", "source id" };
		JTable table = new JTable(rowData, columnObjects) {
			// Size the viewport to show the whole table.
			@Override public Dimension getPreferredScrollableViewportSize() {
				return getPreferredSize();
			}
		};
		// A JTable built from arrays reports Object as every column's class, so this renderer
		// covers all cells.
		table.setDefaultRenderer(Object.class, new NullGreyTableCellRenderer());
		JScrollPane rval = new JScrollPane(table);
		rval.setBorder(BorderFactory.createTitledBorder("channels"));
		return rval;
	}
	@Override
	public String treeLabel() {
		return DESCRIPTION;
	}
	/**
	 * Table cell renderer that shows empty (null) cells with a light
	 * grey background when they are not selected.
	 */
	public static class NullGreyTableCellRenderer extends DefaultTableCellRenderer {
		@Override
	    public Component getTableCellRendererComponent(
	    		JTable table,
	    		Object value,
	    		boolean isSelected,
	    		boolean hasFocus,
	    		int row,
	    		int column
	    		) {
            if (isSelected) {
                super.setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            } else {
                super.setForeground(table.getForeground());
             	// Grey marks a null cell only while it is unselected; a selected null cell takes
             	// the selection colours.
             	if(null==value) {
            		super.setBackground(Color.LIGHT_GRAY);
            	}
            	else {
            		super.setBackground(table.getBackground());
            	}
            }

            setFont(table.getFont());

            if (hasFocus) {
                Border border = null;
                if (isSelected) {
                    border = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
                }
                if (border == null) {
                    border = UIManager.getBorder("Table.focusCellHighlightBorder");
                }
                setBorder(border);

                // Focus colours from the look and feel apply only to cells that are editable and
                // not selected.
                if (!isSelected && table.isCellEditable(row, column)) {
                    Color col;
                    col = UIManager.getColor("Table.focusCellForeground");
                    if (col != null) {
                        super.setForeground(col);
                    }
                    col = UIManager.getColor("Table.focusCellBackground");
                    if (col != null) {
                        super.setBackground(col);
                    }
                }
            } else {
            	// When a security manager is present, a fresh one-pixel empty border is used in
            	// place of the shared noFocusBorder.
            	if (System.getSecurityManager() != null) {
            		setBorder(new EmptyBorder(1, 1, 1, 1));
            	} else {
            		setBorder(noFocusBorder);
            	}
            }

            // setValue sets the cell text, and a null value shows as an empty cell.
            setValue(value);

            return this;
		}		
	}
}
