/*
 * Displays a frequency plan descriptor as a scrolling top pane over a hex view of the descriptor
 * buffer. The top pane holds the shared descriptor header from baseReport, the plan's scalar
 * fields and then a table of its frequency entries. The table's columns depend on the discovery
 * method.
 */
package com.evtario.jmftoy.pi.sdv;

import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.decoders.sdv.FrequencyPlanDescriptor;
import com.evtario.jmftoy.pi.TableToys;

import java.awt.Component;
import java.util.List;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.tree.TreeNode;

public class FrequencyPlan extends UnknownDescriptor<FrequencyPlanDescriptor> {
	public static final String DESCRIPTION="frequency plan";
	
	public FrequencyPlan(TreeNode parent, FrequencyPlanDescriptor dec) {
		super(parent,dec);
	}

	@Override
	public Component getReadout() {
		StringBuffer msg=new StringBuffer();
		msg.append("frequency plan\n===\n");
		msg.append(baseReport());
		msg.append(
				report(dec, "report ip address")
				+ report(dec, "report port")
				+ report(dec, "report interval")
				+ report(dec, "min frequency scan count")
				+ report(dec, "max frequency scan time")
				+ report(dec, "descriptor sequence no")
				+ report(dec, "discovery method")
				+ report(dec, "frequency count")
				);
		Box b=Box.createVerticalBox();
		b.add(scrolledText(msg));
		List<FrequencyPlanDescriptor.Frequency> rows=((FrequencyPlanDescriptor)dec).getFrequencyList();
		// Column headers are chosen from the decoded discovery method; with method 1 each row gets
		// two columns, modulation mode and frequency.
		String[] columnNames=columnNamesFor(dec.getDiscoveryMethod());
		b.add(TableToys.hyperSimpleTable(rows, columnNames, "frequencies"));
		JScrollPane top=new JScrollPane(b);
		return
			topAndBottom(top, new JScrollPane(new HexTextPane(((FrequencyPlanDescriptor)dec).buffer)));
	}
	private static String[] columnNamesFor(int discoveryMethod) {
		switch(discoveryMethod) {
		case 3: return new String[] { "virtual channel" };
		case 2: return new String[] { "source id" };
		case 1: return new String[] { "modulation mode", "frequency" };
		// Any method other than 1, 2 or 3 gets a single column headed "unknown".
		default: return new String[] { "unknown" };
		}
	}
	@Override
	public String treeLabel() {
		return DESCRIPTION;
	}
}
