/*
 * Provides a text area that also serves as a Writer sink: its inner conduit appends each written
 * chunk to the text and yields the thread. panelFor wraps the area in a scroll pane with a save
 * button, and jigger opens a window around a new area and returns its conduit.
 */
package com.evtario.jmftoy;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JTextAreaWritable extends JTextArea {
	private Conduit conduit = new Conduit();
	
	public JTextAreaWritable() {
		super();
	}
	
	/**
	 * Only this constructor makes the area read-only; the no-argument one leaves it editable.
	 */
	public JTextAreaWritable(int rows, int columns) {
		super(rows, columns);
		this.setEditable(false);
	}
	
	private class Conduit extends Writer {
		public void write(char[] cbuf, int off, int len) {
			JTextAreaWritable.this.append(new String(cbuf, off, len));
			Thread.yield();
		}

		/**
		 * Flush and close do nothing, so the conduit stays usable after being closed.
		 */
		public void flush() {}

		public void close() {}
	}
	
	public Writer getConduit() {
		return conduit;
	}
	
	public void maybeSaveDialog() {
		JFileChooser fc = new JFileChooser();
		int rval = fc.showSaveDialog(this);
		if (JFileChooser.APPROVE_OPTION == rval) {
			try {
				FileWriter fw = new FileWriter(fc.getSelectedFile());
				fw.write(getText());
				fw.close();
			} catch (IOException e1) {
				// A failed save is only printed to standard error.
				e1.printStackTrace();
			}
		}
	}
	
	public static Conduit jigger(String title) {
		JFrame fr = new JFrame(title);
		// Closing this window exits the whole application.
		fr.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JTextAreaWritable taw = new JTextAreaWritable(25, 80);
		fr.getContentPane().add(taw.panelFor());
		fr.pack();
		fr.show();
		return taw.conduit;
	}

	public JPanel panelFor() {
		JPanel p = new JPanel(new BorderLayout());
		p.add(new JScrollPane(this));
		JButton b = new JButton(Messages.getString("JTextAreaWritable.0")); //$NON-NLS-1$
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				maybeSaveDialog();
			}
		});
		p.add(b, BorderLayout.NORTH);
		return p;
	}
}
