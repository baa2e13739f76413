package com.evtario.jmftoy;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Some of our reports can get long; pack repeated lines together.
 *
 * The idea is that the report gets long, but that a human analyzing it is most
 * interested in the weird parts.
 *
 * This assumes that a given line will be repeated only serially. You'll get odd
 * (but harmless) display if you interleave lines.
 */
public class CountingReportSummary {
    protected String lastReport = "";
    protected int consecutiveIdentical = 0;
    Document doc;

    public CountingReportSummary(String initialText) {
    	doc = new PlainDocument();
        // The initial text bypasses repeat tracking; lastReport stays "" so it never counts as a
        // repeat.
        addToReport(initialText);
    }

    /**
     * A report equal to the previous one only bumps the count. The first differing report writes "
     * xN" for the finished run before starting a new one, so A, A, B shows "A x2" and then "B".
     */
    public synchronized void addReport(String report) {
        if (lastReport.equals(report)) {
            ++consecutiveIdentical;
        } else {
            if (consecutiveIdentical > 0) {
                addToReport(" x" + consecutiveIdentical + "\n\n");
            }
            lastReport = report;
            // The count starts at 1, so even a line seen once is followed by " x1" when the run
            // ends.
            consecutiveIdentical = 1;
            addToReport(report);
        }
    }
    
    /**
     * Appends at the end of the document and never touches the repeat state.
     */
    public synchronized void addToReport(String msg) {
    	try {
    		doc.insertString(doc.getLength(), msg, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
    }

    /**
     * Write out the pending repeat count and forget about repeated lines.
     */
    public synchronized void closeReport() {
        if (consecutiveIdentical > 0) {
            addToReport(" x" + consecutiveIdentical + "\n\n");
            consecutiveIdentical = 0;
            // Clearing lastReport makes the next report start a new run even if it equals the last
            // one.
            lastReport = "";
        }
    }

    /**
     * Returns a read-only text area showing the recorded report.
     */
    public synchronized JTextArea getReportWidget() {
    	// The area shares the live document, so reports added later also show up in widgets handed
    	// out earlier.
    	JTextArea rval = new JTextArea(doc);
        rval.setEditable(false);
        return rval;
    }
}
