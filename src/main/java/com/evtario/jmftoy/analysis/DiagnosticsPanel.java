package com.evtario.jmftoy.analysis;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.MPEGCRC;
import com.evtario.jmftoy.Subsequence;
import com.evtario.jmftoy.pi.HexDump;

import java.awt.GridLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Maintains a list of diagnostics in order;
 * the messages are rendered in a {@link JTable}
 * @see DiagnosticSink
 */
public class DiagnosticsPanel extends JPanel implements DiagnosticSink
{
	/**
	 * Row i of this model shows messages.get(i); MessageStats.row stores that same index, so rows
	 * are only ever appended.
	 */
	AbstractTableModel summaryModel;
	/**
	 * maps message strings to MessageStats objects 
	 */
	TreeMap<String,MessageStats> messageStats ;
	/**
	 * all the diagnostic objects, in order
	 */
	List<Diagnostic> diagnostics;
	/**
	 * the unique messages, in order
	 */
	List<String> messages;
	/**
	 * null means no summary row is selected, and then currDiagnostics is empty.
	 */
	String currMessage=null;
	/**
	 * Holds only the diagnostics whose message equals currMessage, in arrival order; it backs the
	 * detail table.
	 */
	List<Diagnostic> currDiagnostics=new LinkedList<Diagnostic>();
	AbstractTableModel currModel;
	protected JScrollPane detailPanel;
	public DiagnosticsPanel()
	{
		// One column with any number of rows, so the summary table sits above the detail table at
		// equal height.
		super(new GridLayout(0,1));
		messageStats=new TreeMap<String,MessageStats>();
		diagnostics=new ArrayList<Diagnostic>();
		messages=new ArrayList<String>();

		summaryModel= new DiagnosticSummaryModel();
		JTable summaryTable= new JTable(summaryModel);
		summaryTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){

			public void valueChanged(ListSelectionEvent e)
			{
				int idx=summaryTable.getSelectedRow();
				summaryRowSelected(idx);
			}			
		});
		JScrollPane summary=new JScrollPane(summaryTable);
		add(summary );

		currModel=new DiagnosticDetailModel();
		JTable currTable = new JTable(currModel);
		detailPanel = new JScrollPane(currTable);
		setDetailBorder("detail");
		add(detailPanel);
	}
	private void setDetailBorder(String title) {
		detailPanel.setBorder(BorderFactory.createTitledBorder(title));
	}
	/**
	 * Synchronized with summaryRowSelected, because both change currMessage and currDiagnostics.
	 */
	synchronized public void diagnostic(Diagnostic x)
	{
		diagnostics.add(x);
		String message=String.valueOf(x.message);
		MessageStats stats = messageStats.get(message);
		if (stats==null)
		{
			// A first-seen message takes the next row index. It is added to messages before the
			// insert event so that getRowCount already includes it.
			int row=messages.size();
			messages.add(message);
			messageStats.put(message, new MessageStats(row));
			summaryModel.fireTableRowsInserted(row, row);
		}
		else
		{
			stats.count++;
			// Column 1 is the count column.
			summaryModel.fireTableCellUpdated(stats.row, 1);
		}
		// does this message belong in the current list?
		if (null!=currMessage && currMessage.equals(message))
		{
			// A diagnostic for the selected message is appended as the last detail row.
			int row=currDiagnostics.size();
			currDiagnostics.add(x);
			currModel.fireTableRowsInserted(row, row);
		}
	}
	synchronized public void summaryRowSelected(int idx)
	{
		// getSelectedRow gives -1 when the selection is cleared.
		if (idx<0)
		{
			currMessage=null;
			currDiagnostics=new LinkedList<Diagnostic>();
		}
		else
		{
			// Rebuilds the detail list by scanning every diagnostic received so far, so the cost
			// grows with the total count.
			currMessage=messages.get(idx);
			List<Diagnostic> grep = new ArrayList<Diagnostic>();
			for (Diagnostic diag: diagnostics)
			{
				if (currMessage.equals(String.valueOf(diag.message)))
				{
					grep.add(diag);
				}
			}
			currDiagnostics=grep;
		}
		// The detail border shows the selected message, or "detail" when nothing is selected.
		setDetailBorder(null==currMessage?"detail":currMessage);
		currModel.fireTableDataChanged();
	}
	
	public static class MessageStats
	{
		/**
		 * count of occurrences
		 */
		public int count;
		/**
		 * rowindex in summary table
		 */
		public final int row;
		
		public MessageStats(int row)
		{
			this.row=row;
			// Starts at 1 because a MessageStats is created on the first occurrence of its
			// message.
			this.count=1;
		}
	}
	
	public class DiagnosticSummaryModel extends AbstractTableModel
	{

		public int getColumnCount()
		{
			return 2;
		}

		public int getRowCount()
		{
			return messages.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			String message=messages.get(rowIndex);
			switch(columnIndex)
			{
			case 0: return message;
			case 1: return messageStats.get(message).count;
			default: throw new IllegalArgumentException("no such column "+columnIndex);
			}
		}


		public String getColumnName(int column)
		{
			return summaryColumnNames [column];
		}
	}
	public final static String[] summaryColumnNames= 
	{	
		"message"
		,"count"
	};

	public class DiagnosticDetailModel extends AbstractTableModel
	{

		public int getColumnCount()
		{
			return 2;
		}

		public int getRowCount()
		{
			return currDiagnostics.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Diagnostic diag = currDiagnostics.get(rowIndex);
			switch(columnIndex)
			{
			case 0: return diag.packetNumber;
			case 1: return diag.detail;
			default: throw new IllegalArgumentException("no such column "+columnIndex);
			}
		}


		public String getColumnName(int column)
		{
			return detailColumnNames [column];
		}
	}
	public final static String[] detailColumnNames= 
	{	
		"packet#"
		,"detail"
	};
	
	/**
	 * creates a DiagnosticsPanel in a titled {@link JFrame}
	 * @param windowTitle frame title (e.g. "MPEG Video Diagnostics")
	 * @return the panel object (for use as a {@link DiagnosticSink})
	 */
	static public DiagnosticsPanel jigger(String windowTitle)
	{
		// The frame is packed and shown before returning, so diagnostics can be sent to the panel
		// right away.
		DiagnosticsPanel sink = new DiagnosticsPanel();
		JFrame fr = new JFrame(windowTitle );
		fr.getContentPane().add(sink);
		fr.pack();
		fr.setVisible(true);		
		return sink;
	}
	/**
	 * creates a DiagnosticsPanel in a titled {@link JFrame} with
	 * a separately-provided component (e.g. a text area) below it
	 * @param windowTitle frame title (e.g. "MPEG Video Diagnostics")
	 * @return the panel object (for use as a {@link DiagnosticSink})
	 */
	static public DiagnosticsPanel jigger(String windowTitle,JComponent ta)
	{
		DiagnosticsPanel sink = new DiagnosticsPanel();
		JFrame fr = new JFrame(windowTitle );
		JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		fr.getContentPane().add(sp);

		sp.setTopComponent(sink);
		sp.setBottomComponent(ta);
		fr.pack();
		fr.setVisible(true);		
		return sink;
	}
	/**
	 * if a given packet has invalid CRC, creates an {@link ErrorDiagnostic}
	 * in the named diagnostic sink
	 * @param sink where to report errors
	 * @param buffer packet payload
	 * @param packetIndex for event reporting
	 * @throws IOException if reading the buffer fails
	 */
	static public void complainIfBadCRC(DiagnosticSink sink,ByteSequence buffer,long packetIndex)
	throws IOException
	{
		// The last 4 bytes are the stored CRC, so the buffer needs at least 4 bytes. For a 20-byte
		// buffer, bytes 16..19 are shown as "got", and "expected" is computed over bytes 0..15.
		long bLen=buffer.getLength();
		if (!MPEGCRC.check(buffer))
		{
			String got = HexDump.hexDump(new Subsequence(buffer,bLen-4 , 4));
			MPEGCRC x = new MPEGCRC();
			x.update(buffer, 0, (int) (bLen-4));
			String expected = HexDump.hexDump(x.completion());	
			sink.diagnostic(new ErrorDiagnostic(
					"bad CRC"
					,got+" != "+expected
					,packetIndex
					));
		}
	}

}
