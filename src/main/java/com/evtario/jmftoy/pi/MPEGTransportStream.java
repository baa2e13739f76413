/*
 * Top-level tree node for a transport stream. It builds a lazily decoded packet list, a program
 * association catalog and a scanner that runs in the background as a low-priority daemon. The
 * scanner feeds every packet to a chain of analyzers, whose reports fill the tabs of a JTabbedPane
 * readout. The first tab, a PID table, lets the user pick an action per PID, and pidChanged turns
 * that choice into a per-PID child node. Children are rebuilt as catalog, then per-PID nodes in
 * ascending PID order, then the packet tree, and each change is reported to the tree model.
 * deactivate stops both the scanner and the packet tree's thread.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.JTextAreaWritable;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.PIDTable;
import com.evtario.jmftoy.Spot0LengthAdaptations;
import com.evtario.jmftoy.analysis.AdaptationAnalyzer;
import com.evtario.jmftoy.analysis.AggregateTransportStats;
import com.evtario.jmftoy.analysis.CheckPTSDrift;
import com.evtario.jmftoy.analysis.ComplainBadPIDs;
import com.evtario.jmftoy.analysis.ConditionalAccessAnalyzer;
import com.evtario.jmftoy.analysis.DiagnosticsPanel;
import com.evtario.jmftoy.analysis.ForEachPID;
import com.evtario.jmftoy.analysis.MultiPidReport;
import com.evtario.jmftoy.analysis.MultiVideoReportCallback;
import com.evtario.jmftoy.analysis.PIDAnalyzer;
import com.evtario.jmftoy.analysis.PayloadPerPid;
import com.evtario.jmftoy.analysis.ProgramAssociationAnalyzer;
import com.evtario.jmftoy.analysis.ProgramDecider;
import com.evtario.jmftoy.analysis.RogueNullPayloadScanner;
import com.evtario.jmftoy.analysis.TransportContinuity;
import com.evtario.jmftoy.analysis.TransportRate;
import com.evtario.jmftoy.analysis.TransportStreamScanner;
import com.evtario.jmftoy.analysis.VODTransportStream;
import com.evtario.jmftoy.analysis.tstd.TSTDParametersScanner;
import com.evtario.jmftoy.decoders.CommonDecoder;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.catalog.ProgramAssociationCatalog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

@SuppressWarnings("serial")
public class MPEGTransportStream extends ParentPacketInterpreter
	implements PIDTable.AdjustListener<Integer, MPEGTransportStream.PIDAction>, MPEGFileNode
{
	/**
	 * Chosen through the PID table menu; pidChanged calls go once per choice, and the result
	 * replaces any earlier node for that PID.
	 */
	public interface PIDAction {

		/** Build a PacketInterpreter.
		 * 
		 * @param pid The pid, as an Integer
		 * @param pidLabel Label text for the pid.
		 * 
		 * @return An appropriate interpreter.
		 */
		public CommonPacketInterpreter go(int pid, String pidLabel);
		
	}
	
	LazyPacketTree packets;

	private ProgramAssociationCatalog pacat;

	/**
	 * Sorted by PID, so per-PID children appear in ascending PID order; null values are kept in
	 * the map but left out of the children.
	 */
	private TreeMap<Integer, CommonPacketInterpreter> pidNodes
		= new TreeMap<Integer, CommonPacketInterpreter>();

	/** This does have to be available, since the number of children
	 * may change due to activities here...
	 */
	private DefaultTreeModel model;

	///////////////////////////////////

	private Component readout = null;
	protected ScanTransportPacketsAndReport scanner;
	protected JTabbedPane tabs = null;
	protected MultiPidReport mpr = new MultiPidReport();
	protected AggregateTransportStats ats = new AggregateTransportStats();
	protected JTextAreaWritable compositeReport;

	/**
	 * One packet list shared by the packet tree, the scanner and the PID-table helper.
	 */
	protected List<PacketInterpreter.Numbered> tpl;

	protected ByteSequence fullBuffer;

	protected long inspectionStart;

	protected long inspectionLength;
	
	
	public MPEGTransportStream(DefaultTreeModel model, TreeNode parent, ByteSequence buffer)
	{
		super(parent);
		
		// Do this first, so our model is available.
		this.model = model;
		fullBuffer = buffer;
		pacat = new ProgramAssociationCatalog(this, model);
		packets = new LazyPacketTree(this, model);
		
		// order of events:
		// 1. create children[] elements, incl. scanner.callbacks.
		// 2. initialize readout GUI from PIDTable
		// 3. start scanner
		
		tpl = new TransportPacketList(null, fullBuffer);
		// The list is created with a null parent and handed to the packet tree to show.
		packets.setPackets(tpl);
		
		compositeReport = new JTextAreaWritable();

		scanner = new ScanTransportPacketsAndReport(tpl, mpr, ats);
		scanner.setPriority(Thread.MIN_PRIORITY);
		scanner.setDaemon(true);
		// Must be set before constructReadout, because fabricateTabsAndScanners passes this writer
		// to the zero-length adaptation checker.
		scanner.compositeReportWriter = new PrintWriter(compositeReport.getConduit());
		
		// The readout is built before the scanner starts, so every analyzer callback is registered
		// before any packet is scanned; the catalog is added last.
		readout = constructReadout();

		scanner.addCallback(pacat);
		
		scanner.start();
		
		// pidNodes is still empty here, so the first children are just the catalog and the packet
		// tree.
		redoChildren();
	}
	
	private void redoChildren() {
		// A copy of the previous children, so issueNodeChanges can compare old and new lists.
		ArrayList<?> old = new ArrayList(children);
		ArrayList al = new ArrayList();
		al.add(pacat);
		for (CommonPacketInterpreter pi: pidNodes.values()) {
			if (pi != null)
				al.add(pi);
		}
		al.add(packets);
		setChildren(al);
		
		// With no model, the children change but no tree events are sent.
		if (model != null) {
			issueNodeChanges(this, model, old, children);
		}
	}

	public Component getReadout()
	{
		return readout;
	}

	private Container constructReadout() {
		// On a rebuild the same pane is cleared and refilled rather than replaced.
		if (tabs==null) tabs = new JTabbedPane();
		else tabs.removeAll();

		tabs.addTab(Messages.getString("MPEGTransportStream.1"), MPEGTransportStream.buildPIDTable(this, pacat, transportStreamHelper())); //$NON-NLS-1$

		// Analyzer tabs are appended after the PID table tab, which stays at index 0 and is
		// selected.
		fabricateTabsAndScanners(scanner, mpr, ats, pacat,
				new ScanTransportPacketsAndReport.TabAppender() {
					public void addTab(String s, Component component) {
						MPEGTransportStream.this.tabs.add(s, component);
						}
					}, compositeReport);

		tabs.setSelectedIndex(0);
		return tabs;
	}

	
	/** Set up a scanner and report.
	 * 
	 * @param scanner
	 * @param mpr
	 * @param ats
	 * @param pacat
	 * @param tabAppender
	 * @param compositeReport
	 */
	public static void fabricateTabsAndScanners(
			ScanTransportPacketsAndReport scanner,
			MultiPidReport mpr, AggregateTransportStats ats,
			ProgramAssociationCatalog pacat, ScanTransportPacketsAndReport.TabAppender tabAppender,
			JTextAreaWritable compositeReport) {

		JTextAreaWritable tr = new JTextAreaWritable();
		JTextAreaWritable ppp = new JTextAreaWritable();

		DiagnosticsPanel vodReport = new DiagnosticsPanel(); 
		DiagnosticsPanel mpegReport = new DiagnosticsPanel(); 

		JTextAreaWritable tstdReport = new JTextAreaWritable();

		TransportRate transportRate
			= new TransportRate(new PrintWriter(tr.getConduit()));
		
		MultiVideoReportCallback peDecider;
		peDecider = new MultiVideoReportCallback(scanner,
				transportRate.sp, mpr, mpegReport);
		
		ProgramAssociationAnalyzer paAnalyzer = new ProgramAssociationAnalyzer(
				new ProgramDecider(mpr, peDecider, mpegReport),
				mpegReport);

		ConditionalAccessAnalyzer caAnalyzer = new ConditionalAccessAnalyzer();
		
		AdaptationAnalyzer adAnalyzer = new AdaptationAnalyzer(mpegReport);

		TSTDParametersScanner tstdScanner = new TSTDParametersScanner(
				tstdReport.getConduit());
		
		// The PA analyzer is attached to the report entry for PID 0 and the CA analyzer to PID 1,
		// so per-PID reports can reach them.
		mpr.get(0).paAnalyzer = paAnalyzer;
		mpr.get(1).caAnalyzer = caAnalyzer;

		// These are appended in this order after any callbacks already on the scanner.
		scanner.callbacks.addAll(Arrays.asList(new TransportStreamScanner[] {
				transportRate,
				new PayloadPerPid(new PrintWriter(ppp.getConduit()), mpr, ats),
				
				new TransportContinuity(
mpegReport, mpr),
						
				paAnalyzer,
				
				caAnalyzer,
				
				adAnalyzer,

				new ForEachPID(new PIDAnalyzerForEachPID(mpr)),
				
				new Spot0LengthAdaptations(
						new CheckPTSDrift.DiagnosticWriterSink
							(scanner.compositeReportWriter)),
				
				// Check all PIDs for evidence of MPEG content.
				new ComplainBadPIDs(mpegReport),
				
				// Check null packets for gross non-null content
				new RogueNullPayloadScanner(mpegReport),
				
				tstdScanner,
				
		
		}));
		
		// VOD checks are added through addCallback after the list above, writing into their own
		// diagnostics panel.
		scanner.addCallback(new VODTransportStream(vodReport, ats));
		
		scanner.setSinks(mpegReport, tabAppender);
		// Tab order after the PID table: composite report, MPEG errors, VOD errors, transport
		// rate, payload per PID, T-STD parameters.
		tabAppender.addTab(Messages.getString("MPEGTransportStream.2"), new JScrollPane(compositeReport)); //$NON-NLS-1$
		tabAppender.addTab("MPEG errors", mpegReport); //$NON-NLS-1$
		tabAppender.addTab("VOD errors", vodReport); //$NON-NLS-1$
		tabAppender.addTab(Messages.getString("MPEGTransportStream.3"), new JScrollPane(tr)); //$NON-NLS-1$
		tabAppender.addTab(Messages.getString("MPEGTransportStream.4"), new JScrollPane(ppp)); //$NON-NLS-1$
		tabAppender.addTab("T-STD parameters", new JScrollPane(tstdReport)); //$NON-NLS-1$
		
	}

	/**
	 * Lays out the PID table in the center with fixed help text below it; the stream is passed as
	 * the table's adjust listener, so menu choices end up in pidChanged.
	 */
	public static JPanel buildPIDTable(
			MPEGTransportStream mpegTransportStream,
			ProgramAssociationCatalog pacat, TransportStreamHelper helper)
	{
		JPanel ptablePlus = new JPanel(new BorderLayout());

		// Inner-class instances bound to helper, so they work on the helper's packet list, model
		// and catalog.
		PIDTable.MenuBuilder<Integer, PIDAction> menuBuilder = helper.new MyMenuBuilder();
		PIDTable.ButtonCallback<Integer> saveCallback = helper.new MyButtonCallback(ptablePlus);
		
		Component pidTable = mpegTransportStream.packets.pidTable(
				menuBuilder,
				mpegTransportStream,
				Arrays.asList(new PIDTable.ButtonCallback[] {saveCallback}));

		ptablePlus.add(new JScrollPane(pidTable), BorderLayout.CENTER);
		ptablePlus.add(scrolledText(Messages.getString("MPEGTransportStream.18")), BorderLayout.SOUTH); //$NON-NLS-1$
		return ptablePlus;
	}


	/**
	 * A new helper is made on each call, holding the current packet list.
	 */
	private TransportStreamHelper transportStreamHelper() {
		return new TransportStreamHelper(tpl, this, model, pacat);
	}

	public void deactivate() {
		scanner.deactivate();
		packets.stopThread();
	}

	/**
	 * Builds the node with the PID's label, stores or replaces it, then rebuilds the children and
	 * notifies the model.
	 */
	public void pidChanged(Integer pid, PIDAction pidAction) {
		CommonPacketInterpreter interpretation = pidAction.go(pid, labelForPID(pid));
		pidNodes.put(pid, interpretation);
		redoChildren();
	}
	
	/** Label a pid from a hard-coded table.
	 * 
	 * @param pid
	 * @return label
	 */
	private static String labelForPID(int pid) {
		// PIDs other than 0, 1, 2 and 0x1fff get an empty extra part; the format gets the PID as
		// argument 0 and the extra text as argument 1.
		String extra = ""; //$NON-NLS-1$
		
		switch (pid) {
		case 0:
			extra = Messages.getString("MPEGTransportStream.7"); //$NON-NLS-1$
			break;
		case 1:
			extra = Messages.getString("MPEGTransportStream.8"); //$NON-NLS-1$
			break;
		case 2:
			extra = Messages.getString("MPEGTransportStream.9"); //$NON-NLS-1$
			break;
		case 0x1fff:
			extra = Messages.getString("MPEGTransportStream.10"); //$NON-NLS-1$
			break;
		}
		return MessageFormat.format(Messages.getString("MPEGTransportStream.11"), pid, extra); //$NON-NLS-1$
	}

	public static class PIDAnalyzerForEachPID implements ForEachPID.PIDSpotted {
		private final MultiPidReport mpr;

		public PIDAnalyzerForEachPID(MultiPidReport mpr) {
			this.mpr = mpr;
		}

		/**
		 * Records the new analyzer in the report entry for pid, so later reports can find it, and
		 * returns it as the only scanner for that PID.
		 */
		public TransportStreamScanner[] forPid(int pid) {
			PIDAnalyzer pidAnalyzer = new PIDAnalyzer(pid);
			mpr.get(pid).pidAnalyzer = pidAnalyzer;
			return new TransportStreamScanner[] { pidAnalyzer };
		}
	}

	/**
	 * Checks only the first byte; a DecodeException while reading it is printed and treated as not
	 * a transport stream.
	 */
	public static boolean probablyTransportStream(ByteSequence buffer) {
		try {
			// 0x47 is the transport packet sync byte
			return 0x47
				== new CommonDecoder(buffer).integerD(0, 8);
		} catch (DecodeException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** For unit test use only!
	 */
	public void debug_SetPackets(PacketInterpreter.Numbered[] pkts) {
		// Only the field changes; the packet tree and scanner keep the list they were given in the
		// constructor.
		tpl = Arrays.asList(pkts);
	}

	public String treeLabel() {
		return "Transport Stream"; //$NON-NLS-1$
	}

	public long getLength() {
		// Length of the whole input buffer, not of any inspected range.
		return fullBuffer.getLength();
	}

	public static String likelyString(boolean modelsLikely) {
		return MPEGElementaryStream.likelyString(modelsLikely);
	}

}
