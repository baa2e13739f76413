/*
 * Builds the tree node and readout for an SDB configuration message. The constructor decodes the
 * buffer and turns each entry of the decoder's descriptor list into a child node. Decoder entries
 * go through UnknownDescriptor.parseDescriptor, Throwables become exception nodes, and anything
 * else becomes a label naming its class. getReadout builds a Swing panel: a text summary, server
 * and TSID group mapping tables, the descriptor reports and a hex view. printReport writes the
 * core fields and both tables as plain text. MapList exposes indexed decoder data as a List whose
 * elements are computed on each access.
 */
package com.evtario.jmftoy.pi.sdv;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.decoders.sdv.SDBConfigurationDecoder;
import com.evtario.jmftoy.decoders.sdv.UnknownDescriptorDecoder;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.LabelNode;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;
import com.evtario.jmftoy.pi.TableToys;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.PrintWriter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreeNode;

public class SDBConfiguration extends ParentPacketInterpreter {

	public static final String DESCRIPTION = "SDB configuration";

	/**
	 * Set once in the constructor; every readout, report and table below reads from this decoder.
	 */
	SDBConfigurationDecoder dec;

	public SDBConfiguration(TreeNode parent, ByteSequence buffer) throws DecodeException {
		super(parent);
		dec = new SDBConfigurationDecoder(buffer);
		// The decoder's descriptor count is only the initial capacity; one child is added per
		// entry of dec.descriptors, in the same order.
		children = new ArrayList<>(dec.getDescriptorCount());
		for (Object x : dec.descriptors) {
			// Entries are untyped, so each is classified at run time; the decoder subclasses are
			// told apart inside parseDescriptor.
			if (x instanceof UnknownDescriptorDecoder)
				children.add(UnknownDescriptor.parseDescriptor(this, (UnknownDescriptorDecoder) x));
			else if (x instanceof Throwable)
				children.add(new ExceptionNode(this, -1, (Throwable) x, null));
			else
				children.add(new LabelNode(x.getClass().getName(), this, new LinkedList<>()));
		}
	}

	public long getLength() {
		return dec.getLength();
	}

	@Override
	public Component getReadout() {
		StringBuffer msg = new StringBuffer();
		msg.append("SDB configuration\n===\n");
		msg.append(coreFieldReport());
		// Descriptor text is collected apart from msg so it can go in its own titled pane below
		// the two tables.
		StringBuffer msg2 = new StringBuffer("\ndescriptors:\n");
		for (Object o : this.children) {
			// Only descriptor children are reported here, and exception and label children are
			// skipped; each report is indented four spaces inside braces, and entries are
			// separated by ", ".
			if (o instanceof UnknownDescriptor) {
				UnknownDescriptor<?> desc = (UnknownDescriptor<?>)o;
				msg2.append("{\n");
				msg2.append(Util.indent("    ", desc.baseReport()));
				msg2.append("}, ");
			}
		}
		msg2.append("\n");
		// The vertical box stacks the summary text, server table, TSID group table and descriptor
		// pane, and the whole box scrolls as one unit.
		Box b = Box.createVerticalBox();
		b.add(scrolledText(msg));
		{
			MapList<SDBConfigurationDecoder.ServerMapping> servers = dec.getServerMappings();
			JScrollPane tab = TableToys.hyperSimpleTable(servers,
					new String[] { "server IP address", "server port" }, "server mappings");
			b.add(tab);
		}
		{
			MapList<SDBConfigurationDecoder.GroupMapping> tsids = dec.getTsidGroupMappings();
			JScrollPane tab = TableToys.hyperSimpleTable(tsids,
					new String[] { "tsid group id", "primary server index", "secondary server index" }, "tsid group mappings");
			b.add(tab);
		}
		{
			JScrollPane pane = scrolledText(msg2);
			pane.setBorder(BorderFactory.createTitledBorder("descriptors"));
			b.add(pane);
		}
		JScrollPane pane2 = new JScrollPane(b);

		JScrollPane hexComponent = new JScrollPane(new HexTextPane(dec.buffer, null));

		Container rval = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.weightx = 1;
		// Both panes sit in column 0 and fill their cells; extra height is split 3:1 by weighty,
		// so 400 spare pixels give 300 to the details and 100 to the hex view.
		gbc.weighty = 3;
		rval.add(pane2, gbc);
		gbc.weighty = 1;
		rval.add(hexComponent, gbc);
		{
			Dimension d = hexComponent.getPreferredSize();
			System.out.println(d);
		}
		{
			Dimension d = pane2.getPreferredSize();
			System.out.println(d);
		}

		return rval;
	}

	/**
	 * Each label is passed with the decoder to report, and the results are joined in this fixed
	 * order; the readout and printReport both show the fields in this order.
	 */
	public String coreFieldReport() {
		return report(dec, "message format version")
				+ report(dec, "sequence no")
				+ report(dec, "total message segments")
				+ report(dec, "message segment index")
				+ report(dec, "minimize channel reporting")
				+ report(dec, "retransmit program select interval")
				+ report(dec, "last user activity report interval")
				+ report(dec, "message response timeout")
				+ report(dec, "message request max retries")
				+ report(dec, "message request min retry interval")
				+ report(dec, "message request max retry interval")
				+ report(dec, "prompt user interaction timeout")
				+ report(dec, "default ca system id")
				+ report(dec, "default encoding_ audio")
				+ report(dec, "default encoding_ video")
				+ report(dec, "default capabilities_ modulation mode")
				+ report(dec, "default capabilities_ hd")
				+ report(dec, "default capabilities_ wide screen")
				+ report(dec, "qam health test_ validate tsid")
				+ report(dec, "server count")
				+ report(dec, "descriptor count")
				+ report(dec, "tsid group mapping count")
	;
	}

	/**
	 * Writes the core fields and the mapping tables as text; the tables get a null title because
	 * the "==" lines above them already name them.
	 */
	public void printReport(PrintWriter pw) {
		pw.print(coreFieldReport());
		pw.println("\n==server mappings==");
		{
			MapList<SDBConfigurationDecoder.ServerMapping> servers = dec.getServerMappings();
			pw.print(TableToys.tableized(servers, new String[] { "server IP address", "server port" }, null));
		}
		pw.println("\n==TSID group mappings==");
		{
			MapList<SDBConfigurationDecoder.GroupMapping> tsids = dec.getTsidGroupMappings();
			pw.print(TableToys.tableized(tsids, new String[] { "tsid group id", "primary server index", "secondary server index" }, null));
		}
		for (Object x : children) {
			if (x instanceof UnknownDescriptor) {
				UnknownDescriptor<?> descriptor = (UnknownDescriptor<?>) x;
			}
		}
	}

	@Override
	public String treeLabel() {
		return "SDB configuration";
	}

	/**
	 * Read-only list view: get asks func for the element at each call instead of storing it, and
	 * size is fixed at construction. AbstractList's iterator only asks for indexes 0 to count-1.
	 */
	public static class MapList<T> extends AbstractList<T> {
		Mapping<T> func;
		int count;
		public MapList(int count, Mapping<T> func) {
			this.count = count;
			this.func = func;
		}
		@Override
		public T get(int index) {
			return func.map(index);
		}
		@Override
		public int size() {
			return count;
		}
		public static interface Mapping<T> {
			public T map(int index);
		}
	}
}
