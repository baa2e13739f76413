/*
 * Opens the spreadsheet tool on mpeg2.ts and checks the text of its "spreadsheet" window: one
 * header row of column names followed by one tab-separated row per transport packet. textOf
 * returns the first text area found depth-first, or null.
 */
package com.evtario.jmftoy.spreadsheet;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;

import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

/**
 * The spreadsheet tool: one tab-separated row per transport packet, in its own window.
 */
public class TransportPacketsSheetTest {
	static String textOf(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextArea) return ((JTextArea) k).getText();
			if (k instanceof Container && textOf((Container) k) != null) return textOf((Container) k);
		}
		return null;
	}

	@After
	public void disposeWindows() {
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	@Test(timeout = 30000)
	public void oneRowPerPacketUnderTheColumnNames() throws Exception {
		File ts = new File(getClass().getResource("/streams/mpeg2.ts").toURI());
		TransportPackets.main(new String[] {ts.getPath()});
		String text = null;
		for (Frame f : Frame.getFrames()) if ("spreadsheet".equals(f.getTitle())) text = textOf(f);
		String[] rows = text.split("\n");
		// There is one header row plus one row for each of the sample's 1200 packets.
		assertEquals(1 + 1200, rows.length);
		assertEquals("type\tindex\ttransport_error_indicator\tpayload_unit_start_indicator\ttransport_priority\tPID\t"
				+ "transport_scrambling_control\tadaptation\tpayload\tcontinuity_counter", rows[0]);
		assertEquals("transport\t0\t_\tS\t_\t17\t0\t_\tP\t0", rows[1]);
		// Packet 3 is the first on PID 481 in the sample that carries an adaptation field, shown
		// as A; the unset flags are shown as "_".
		assertEquals("transport\t3\t_\tS\t_\t481\t0\tA\tP\t0", rows[4]);
		assertEquals("transport\t4\t_\t_\t_\t481\t0\t_\tP\t1", rows[5]);
	}
}
