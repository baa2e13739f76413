/*
 * Puts an MGBGraph beside a PIDColorChooser and keeps the two in step. Colour-map replacements go
 * to the graph, and reports from getReporter reach the graph first and then add any new PIDs to
 * the chooser's list.
 */
package com.evtario.jmftoy.analysis;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Panel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MGBPanel extends Panel {

	protected MGBGraph graph;
	protected PIDColorChooser pcc;
	
	/**
	 * Starts with -1, the PID that MGBGraph.packetsForPID treats as the total over all PIDs.
	 */
	Set<Integer> pidCache = new TreeSet<Integer>(Arrays.asList(new Integer[]{
			new Integer(-1)
	}));
	
	public MGBPanel() {
		this.setLayout(new BorderLayout());
		
		graph = new MGBGraph();
		add(graph, BorderLayout.CENTER);
		pcc = new PIDColorChooser();
		add(pcc, BorderLayout.WEST);
		pcc.addActionListener(new PIDColorChooser.ColorMapUpdateListener() {
			public void mapReplaced(Map<Integer, Color> replacement) {
				graph.changePIDColors(replacement);
			}
		});
		pcc.setColorForPID(-1, Color.CYAN);
		pcc.setColorForPID(8191, Color.BLACK);
	}
	
	public MGB.Reporter getReporter() {	
		// Each call makes a new graph Reporter, and every returned reporter feeds the same graph.
		return new PanelReporter(graph.new Reporter());
	}

   public class PanelReporter implements MGB.Reporter {
      private final MGBGraph.Reporter chain;

		public PanelReporter(MGBGraph.Reporter chain) {
			this.chain = chain;
		}

		public void reportHandler(double t_n, int totalPackets,
				double deltaT, List<Integer> pids, Map<Integer,int[]> totals) {
			chain.reportHandler(t_n, totalPackets, deltaT, pids, totals);
			
			Set<Integer> update = new TreeSet<Integer>(pidCache);
			update.addAll(pids);
			
			// The chooser is reset only when a report brings a PID not seen before.
			if (!update.equals(pidCache)) {
				pidCache = update;
				pcc.setPIDs(update);
			}
		}

		public void closeReport(ArrayList<Integer> pids) {
			chain.closeReport(pids);
		}
   }
   
}
