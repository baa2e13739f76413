/*
 * Lists the streams found in the first 10000 packets of a capture and graphs the one selected. A
 * selection swaps the centre component for a new JitterGrapher and asks any earlier scanner to
 * stop. It then starts a GraphScanner thread that walks the packet source from its start, parses
 * that stream's payloads into PcapBundleStats and adds each one to the grapher. The source is
 * iterated afresh for sampling and again for each selection, so it must allow more than one
 * iterator. Mouse movement over the graph shows data coordinates in the label above the list.
 */
package com.evtario.jmftoy.timegraph;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.pi.ExceptionNode;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.pcap.EthernetPacket;
import com.evtario.jmftoy.pi.pcap.IPPacket;
import com.evtario.jmftoy.pi.pcap.PacketStream;
import com.evtario.jmftoy.pi.pcap.PcapPacketWrapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class JitterBrowser extends Panel {

	PacketStream.EdgeParams current = null;

	protected JList streamChooser;
	protected PacketStream.EdgeParams[] streams;
	Iterable<PacketInterpreter.Numbered> pcapPacketStream;
	protected Component graph;

	protected GraphScanner scannerRunnable = null;
	
	protected JLabel mouseReadout;


	public JitterBrowser(String label, Iterable<PacketInterpreter.Numbered> pcapPacketStream) {
		super(new BorderLayout());
		
		this.pcapPacketStream = pcapPacketStream;

		if (label != null) {
			add(new JLabel(label), BorderLayout.NORTH);
		}

		JPanel westWorld = new JPanel(new BorderLayout());
		add(westWorld, BorderLayout.WEST);

		Collection<PacketStream.EdgeParams> sampled = sampleStreamsFrom(
				pcapPacketStream, 10000);
		streams = sampled.toArray(new PacketStream.EdgeParams[sampled.size()]);
		streamChooser = new JList(streams);
		westWorld.add(new JScrollPane(streamChooser), BorderLayout.CENTER);
		mouseReadout = new JLabel("mouse coordinates", JLabel.RIGHT);
		westWorld.add(mouseReadout, BorderLayout.NORTH);

		streamChooser.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if(e.getValueIsAdjusting()) {
					return; // wait until the selection settles
				}
				int idx = streamChooser.getSelectedIndex();
				maybeChangeGraph(idx);
			}
		});

		// Holds the centre until a stream is chosen; maybeChangeGraph removes it.
		graph = new JTextArea("Select one of the streams from the list on the left.");
		add(graph, BorderLayout.CENTER);
	}
	

	private void maybeChangeGraph(int idx) {
		// A negative index means nothing is selected.
		if (idx < 0) { return; }
		PacketStream.EdgeParams selected = streams[idx];
		if (selected.equals(current)) { return; }
		// The old scanner stops at its next loop check, and its finally block closes the old
		// grapher.
		if (scannerRunnable != null) { scannerRunnable.pleaseStop = true; }
		if (graph != null) {
			remove(graph);
		}
		final JitterGrapher grapher = new JitterGrapher();
		graph = grapher;
		graph.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				Point2D d = grapher.getDataCoordsForScreen(e.getPoint());
				String s = null;
				if (d == null) { s = ""; } else {
					NumberFormat nf3 = NumberFormat.getInstance();
					nf3.setMaximumFractionDigits(3);
					s = JitterGrapher.TimeAxis.labelFor(d.getX())
							+ " , " + nf3.format(d.getY());
				}
				mouseReadout.setText(s);
			}
		});
		add(grapher, BorderLayout.CENTER);
		invalidate();
		// Lays out the parent again so the new grapher gets a size; this needs the panel to
		// already have a parent.
		getParent().validate();
		// A fresh iterator, so the scan starts from the first packet regardless of the sampling
		// pass.
		scannerRunnable = new GraphScanner(pcapPacketStream.iterator(), selected, grapher);
		Thread scannerThread = new Thread(scannerRunnable, "jitter graph_ scanner");
		scannerThread.start();
	}

	
	/**
	 * Reads at most patience packets. The TreeSet, ordered by EdgeComparator, keeps one entry per
	 * stream, and only newly added streams are printed.
	 */
	private static TreeSet<PacketStream.EdgeParams> sampleStreamsFrom(
			Iterable<PacketInterpreter.Numbered> pcapPacketStream, int patience) {
		TreeSet<PacketStream.EdgeParams> streams = 
			new TreeSet<PacketStream.EdgeParams>(new PacketStream.EdgeComparator());
		Iterator<PacketInterpreter.Numbered> iter = pcapPacketStream.iterator();
		for(int i=0; i<patience && iter.hasNext(); i++) {
			PacketInterpreter.Numbered pkt = iter.next();
			if (pkt instanceof PcapPacketWrapper) {
				PcapPacketWrapper pcap = (PcapPacketWrapper) pkt;
				PacketStream.EdgeParams ep = unwrap(pcap);
				if (ep != null) {
					if (streams.add(ep)) {
						System.out.println(ep);
					}
				}
			}
		}
		return streams;
	}
	
	
	public static class GraphScanner implements Runnable {
		private final PacketStream.EdgeParams key;
		private final JitterGrapher g;
		protected Iterator<PacketInterpreter.Numbered> packets;

		/** set to ask the scanner to stop */
		public boolean pleaseStop = false;
		
		public GraphScanner(Iterator<PacketInterpreter.Numbered> packets, PacketStream.EdgeParams key, JitterGrapher g) {
			this.key = key;
			this.g = g;
			this.packets = packets;
		}
		
		/**
		 * The finally closes the grapher on every exit: packets used up, a stop request, running
		 * out of memory or any other exception.
		 */
		public void run() {
			try {
				// reserve that becomes free if the scan runs out of memory
				byte[] kludge = new byte[1<<22]; // 4M 
				while(packets.hasNext() && !pleaseStop) {
					PacketInterpreter.Numbered pi = packets.next();
					if (pi instanceof PcapPacketWrapper) {
						PcapPacketWrapper pcap = (PcapPacketWrapper) pi;
						double pcapTimeStamp = pcap.dec.getTs();
						ByteSequence subbuf = PacketStream.PayloadsForEdge.extract(key, pi);
						// Packets carrying nothing for this stream are skipped.
						if (subbuf == null) { continue; }
						PcapJitter.PcapBundleStats stats = PcapJitter.PcapBundleStats.parse(pcapTimeStamp, subbuf);
						g.addDatum(stats);
					}					
				}
			} catch(OutOfMemoryError e) {
				long m = Runtime.getRuntime().totalMemory();
				System.err.println((m>>20) + "M is not enough memory");
				return;
			} finally {
				g.close();
			}
		}
	}
	
	@Override
	public Dimension getPreferredSize() { return new Dimension(800, 600); }
	
	
	/**
	 * Peels wrapper layers recursively, capture record then Ethernet, until an IP packet gives the
	 * stream key. Exception and hex-dump nodes give null quietly; any other type is reported and
	 * gives null.
	 */
	public static PacketStream.EdgeParams unwrap(PacketInterpreter pi) {
		if(pi instanceof PcapPacketWrapper) {
			PcapPacketWrapper pkt = (PcapPacketWrapper) pi;
			return unwrap(pkt.payloadPacket);
		} else if(pi instanceof EthernetPacket) {
			EthernetPacket pkt = (EthernetPacket) pi;
			return unwrap(pkt.payloadPacket);
		} else if(pi instanceof IPPacket) {
			IPPacket pkt = (IPPacket) pi;
			return PacketStream.edgeParamsFor(pkt);
		} else if (pi instanceof ExceptionNode) {
			return null;
		} else if (pi instanceof HexDump) {
			return null;
		} else {
			new IllegalStateException(
					"unhandled packet type " + pi.getClass().getName()).printStackTrace();
			return null;
		}
	}
	
}
