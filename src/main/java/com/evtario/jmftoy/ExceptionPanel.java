/*
 * Collects exception stack traces as tabs, each showing one trace in a scrolling text area under a
 * Clear button that removes that tab. Once the last tab is cleared, the enclosing frame is hidden.
 * jigger builds a frame holding a new panel, addException adds tabs, and popUp packs and shows the
 * frame.
 */
package com.evtario.jmftoy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/** a tabbed pane with the unique feature of holding stack trace dumps from exceptions */
public class ExceptionPanel extends JTabbedPane {

	public ExceptionPanel() {
		super();
	}
	
	/**
	 * Returns 600 by 400, because the maxima are taken against a new zero-sized Dimension.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension rval = new Dimension();
		return new Dimension(
				Math.max(rval.width, 600),
				Math.max(rval.height, 400));
	}

	/**
	 * The tab title is the throwable's simple class name, so two exceptions of the same class get
	 * tabs with the same title.
	 */
	public void addException(Throwable t) {
        final JPanel uno = new JPanel(new BorderLayout());
        JButton forget = new JButton("Clear");
        forget.addActionListener(new ActionListener() {
		    		public void actionPerformed(ActionEvent e) {
		    			// uno is final so the listener removes exactly this tab's panel. The check
		    			// then hides the frame if nothing remains.
		    			ExceptionPanel.this.remove(uno);
		        		maybePopDown();
		    	}
		    	});
        String msg = stringStackTrace(t);
        JTextArea text = new JTextArea(msg);
        uno.add(new JScrollPane(text), BorderLayout.CENTER);
        uno.add(forget, BorderLayout.NORTH);
        addTab(t.getClass().getSimpleName(), uno);
    }

	/**
	 * Captures printStackTrace output, including any cause chain, through an in-memory writer.
	 */
	public static String stringStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Hides the containing frame only when no tab components remain. Otherwise it does nothing.
	 */
	public void maybePopDown() {
		int cc = getComponentCount();
		if (cc < 1) {
	    	JOptionPane.getFrameForComponent(this).setVisible(false);
		}
	}

	public void popUp() {
		Frame fr = JOptionPane.getFrameForComponent(this);
		fr.pack();
		fr.setVisible(true);
	}

	/**
	 * The frame is neither packed nor shown here; popUp does that.
	 */
	public static ExceptionPanel jigger(String title) {
		JFrame fr = new JFrame(title);
		ExceptionPanel rval = new ExceptionPanel();
		fr.getContentPane().add(rval);
		return rval;
	}

}
