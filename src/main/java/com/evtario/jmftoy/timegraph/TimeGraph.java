/*
 * Swing panel whose center is filled by a single TimeCanvas; each PCR, PTS, DTS and program-map
 * event it receives is passed to that canvas unchanged.
 */
package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.decoders.ProgramMapTableDecoder;
import com.evtario.jmftoy.decoders.TimeStamp;

import java.awt.BorderLayout;
import java.util.Set;

import javax.swing.JPanel;

public class TimeGraph extends JPanel {
	TimeCanvas canvas = new TimeCanvas();
	
	public TimeGraph() {
		super(new BorderLayout());
		add(canvas, BorderLayout.CENTER);
	}
	
	/**
	 * An empty set returns at once; any non-empty set ends in IllegalStateException.
	 */
	public void closePrograms(Set<Integer> corpses) {
		if (corpses.isEmpty()) {
			return;
		}
		throw new IllegalStateException("NYI");
	}

	public void addPCR(int pid, long packetNumber, TimeStamp.F programClockReference) {
		canvas.addPCR(pid, packetNumber, programClockReference);
	}

	public void addProgram(int programNumber, ProgramMapTableDecoder pmt) {
		canvas.addProgram(programNumber, pmt);
	}

	public void addPTS(int pid, long packetNumber, TimeStamp pts) {
		canvas.addPTS(pid, packetNumber, pts);
		
	}

	public void addDTS(int pid, long packetNumber, TimeStamp pts) {
		canvas.addDTS(pid, packetNumber, pts);
	}
}
