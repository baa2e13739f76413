/*
 * Turns one PID's packets into parsed PSI sections and shows them under a tree node. The
 * constructor chains LazyPseudoPUSIList, PSIIteratorPlus and LazyListFromIterator into psiPackets,
 * and a background LazyPacketTreeBuilder fills the raw node's children from that list. Each parsed
 * packet goes through maybeAdjustReadout, which adds an ETV or SCTE 27 tab the first time such a
 * section turns up. Selecting an action for an ETV module in the ETV table starts another builder
 * thread that re-reads psiPackets from the start, and recalcChildren then puts the result beside
 * raw.
 */
package com.evtario.jmftoy.pi;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.CachingIterator;
import com.evtario.jmftoy.FrankensteinByteSequence;
import com.evtario.jmftoy.LazyListFromIterator;
import com.evtario.jmftoy.LazyPseudoPUSIList;
import com.evtario.jmftoy.PIDTable;
import com.evtario.jmftoy.Util;
import com.evtario.jmftoy.analysis.DiagnosticsPanel;
import com.evtario.jmftoy.decoders.DecodeException;
import com.evtario.jmftoy.pi.dsmcc.DSMCCSection;
import com.evtario.jmftoy.pi.dsmcc.Digicipher2PrivateStreamMessage;
import com.evtario.jmftoy.pi.dsmcc.DownloadDataBlock;
import com.evtario.jmftoy.pi.dvb.EventInformationTable;
import com.evtario.jmftoy.pi.dvb.NetworkInformationTable;
import com.evtario.jmftoy.pi.dvb.ServiceDescriptionTable;
import com.evtario.jmftoy.pi.dvb.TimeDateTable;
import com.evtario.jmftoy.pi.etv.DC2DataCarouselSection;
import com.evtario.jmftoy.pi.etv.EBIResource;
import com.evtario.jmftoy.pi.etv.EISSSection;
import com.evtario.jmftoy.pi.etv.ETVDDBIterator;
import com.evtario.jmftoy.pi.scte27.SCTE27SubtitleMessage;
import com.evtario.jmftoy.pi.scte35.SpliceInfoSection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * This is a collection of Program Specific Information messages encoded as
 * sections, which are presumed to be reassembled from any fragmentation at the
 * PUSI layer.
 */
public class PSIStream extends ParentPacketInterpreter {
	/**
	 * Prefix of the summary text written by calcLabel, and the value treeLabel returns.
	 */
	String label;
	TreeSet<Integer> tableIDs = new TreeSet<Integer>(); // catch all table ids, generate label
	protected JTextArea readoutSummary;
	protected JTabbedPane readout;
	/**
	 * Error tab that PSIIteratorPlus hands to each self-diagnosing section.
	 */
	DiagnosticsPanel sink;

	/**
	 * Parsed sections in stream order, filled lazily; the raw builder and every ETV module action
	 * each iterate it on their own.
	 */
	protected LazyListFromIterator<Numbered> psiPackets;
	
	
	/**
	 * Stays null until the first ETV download data block; etvReadoutText and etvModuleTable are
	 * created at the same moment.
	 */
	private Set<Integer> etvModuleIds = null;
	protected JTextArea etvReadoutText = null;  // if null, no ETV module IDs present	
	private PIDTable etvModuleTable = null;
	/**
	 * Keyed by module ID, so the TreeMap keeps the extra children in ascending module order.
	 */
	private Map<Integer,PacketInterpreter> etvModuleNodes = new TreeMap<Integer,PacketInterpreter>();
	
	protected JTextArea scte27ReadoutText = null;  // if null, no SCTE 27 stream IDs present	
	protected StringBuffer scte27PTS = null; // assembled and formated PTSs of packets that have them
	
	protected DefaultTreeModel model;
	/**
	 * Created before recalcChildren runs, so it is always the first child.
	 */
	LabelNode raw;  // parent node of the packets found by the tree builder

	/**
	 * The tabs, model and raw node are all set before the builder thread starts, because its
	 * callbacks use them at once.
	 */
	public PSIStream(TreeNode parent, String label, int pid, List<? extends Numbered> allPackets, DefaultTreeModel model) {
		super(parent);
		this.label = label;
		this.children = new ArrayList<PacketInterpreter>();
		
		readout = new JTabbedPane();
		readoutSummary = new JTextArea(5,60);
		readout.addTab("summary", new JScrollPane(readoutSummary));
		sink = new DiagnosticsPanel();
		readout.addTab("errors",sink);
		
		this.model = model;  // for the thread builder
		this.raw = new LabelNode<PacketInterpreter>(label,this,new ArrayList<PacketInterpreter>());
		// Gives the tree a children list holding only raw before any packet has been parsed.
		this.recalcChildren(); // from what we have so far

		LazyPseudoPUSIList<Numbered> base = new LazyPseudoPUSIList<Numbered>(allPackets, pid, this);
		this.psiPackets = new LazyListFromIterator<Numbered>(new PSIIteratorPlus(base.iterator(),this));
		// perPacketCallback runs on this thread for each packet added to raw, and that is what
		// feeds the ETV and SCTE 27 tabs.
		Thread t = new LazyPacketTreeBuilder<Numbered>(raw,psiPackets,raw.children,model,"scanning as PSI") {
			@Override
			protected void perPacketCallback(Numbered pkt) {
				super.perPacketCallback(pkt);
				maybeAdjustReadout(pkt);					
			}
			@Override
			protected void outOfMemoryCallback() {
				super.outOfMemoryCallback();
			}
		};
		t.start();
	}

	/**
	 * Rebuilds children as raw followed by the selected ETV module nodes, then passes the old and
	 * new lists to issueNodeChanges so the model can report what changed.
	 */
	protected void recalcChildren() {
		List<PacketInterpreter> future = new ArrayList<PacketInterpreter>(); 
		future.add(raw);
		if (null != this.etvModuleNodes)
			future.addAll(this.etvModuleNodes.values());  // passive ETV support
		List<PacketInterpreter> old = new ArrayList<PacketInterpreter>(children);
		this.children = future;
		issueNodeChanges(PSIStream.this, model, old, future); 
	}

	public Component getReadout() {
		return this.readout;
	}
	public String treeLabel() {
		return this.label;
	}
	
	// NYI
	public long getLength() {
		return 0;
	}
	
	/*
	 * Here we diagnostically pickup specific streams of
	 * interest.
	 */
	
	protected void maybeAdjustReadout(PacketInterpreter pkt) {
		if (pkt instanceof NumberWrapper) {
			pkt = ((NumberWrapper) pkt).wrapped;
		}
		maybeETVDataBlock(pkt);
		maybeSCTE27Packet(pkt);
	}
	
	/**
	 * Only a data carousel section whose DSMCC message ID is 0x1003 and whose body is a
	 * DownloadDataBlock adds its module ID.
	 */
	protected void maybeETVDataBlock(PacketInterpreter pkt) {
		if (pkt instanceof DC2DataCarouselSection) {
			DC2DataCarouselSection dc2 = ((DC2DataCarouselSection) pkt);
			DSMCCSection section = dc2.dsmccSection;
			if (0x1003 == section.header.dec.getMessageId()  // 4099
					&& null != section.messageBody
					&& section.messageBody instanceof DownloadDataBlock) {
				DownloadDataBlock ddb = (DownloadDataBlock) section.messageBody;
				etvDataBlockModuleId(ddb.dec.getModuleId());
			}
		}
	}

	/**
	 * On the first call this builds the ETV tab: a text summary plus a PIDTable with one row per
	 * module ID. Each row's menu offers no decoding, raw DDBs, assembled hex dumps or an EBI
	 * sequence.
	 */
	private void etvDataBlockModuleId(int moduleId) {
		if (null == etvModuleIds) { // first time: analyzer extension
			etvModuleIds = new TreeSet<Integer>();
			etvReadoutText = new JTextArea(2,40);
			etvModuleTable = new PIDTable<Integer,MPEGElementaryStream.StreamAction>(
					etvModuleIds,
					new PIDTable.MenuBuilder<Integer,MPEGElementaryStream.StreamAction>() {
						public MPEGElementaryStream.StreamAction getDefaultAction() {
							return new MPEGElementaryStream.DoNotDecodeStream();
						}
						public MPEGElementaryStream.StreamAction[] menuOptions(Integer pid) {
							return new MPEGElementaryStream.StreamAction[]{
									new MPEGElementaryStream.DoNotDecodeStream(),
									new DownloadDataBlockSequence(),
									new DDBPayloadSequence(),
									new EBISequence(),
							};
							}},
						new PIDTable.AdjustListener<Integer,MPEGElementaryStream.StreamAction>() {
							// Each choice runs the action's go for that module; a null result
							// removes the module's node, and any other result replaces it. In both
							// cases the children are then rebuilt.
							public void pidChanged(Integer moduleId, MPEGElementaryStream.StreamAction newAction) {
								PacketInterpreter newNode = newAction.go(moduleId);
								if (newNode == null) {
									etvModuleNodes.remove(moduleId);
								} else {
									etvModuleNodes.put(moduleId,newNode);
								}

								recalcChildren();
							}
						}) {};
			
			JPanel p = new JPanel(new BorderLayout());
			p.add(etvReadoutText,BorderLayout.NORTH);
			p.add(etvModuleTable,BorderLayout.CENTER);
			this.readout.addTab("ETV",p);
		}
		// a run of duplicate IDs, during rebroadcast, will not trigger a readout update
		if (this.etvModuleIds.add(Integer.valueOf(moduleId))) {
			etvReadoutText.setText("ETV DSMCC data block module IDs:\n"
					+ Util.join(etvModuleIds, ", "));
			etvModuleTable.refresh(etvModuleIds);
		}		
	}
	
	/**
	 * Creates the SCTE 27 tab on the first such message. Each later message that has a body adds
	 * its display-in PTS as one more line, and the whole list is shown again.
	 */
	public void maybeSCTE27Packet(PacketInterpreter pi) {
		if (pi instanceof SCTE27SubtitleMessage) {
			SCTE27SubtitleMessage sm = (SCTE27SubtitleMessage) pi;
			if (null == scte27ReadoutText) { // first time: analyzer extension
				scte27ReadoutText = new JTextArea(2,40);
				scte27PTS = new StringBuffer();
				this.readout.addTab("SCTE 27",new JScrollPane(scte27ReadoutText
						,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));
			}
			if (null != sm.messageBody) {
				this.scte27PTS.append(sm.messageBody.dec.getDisplayInPTS()).append("\n");
				scte27ReadoutText.setText("PTSs:\n" 
						+ this.scte27PTS);
			}
		}
		
	}

	/**
	 * Chooses the interpreter from the first byte, read as the table ID, so the buffer needs at
	 * least one byte. Both 0xE3 and 0xE4 give a DC2DataCarouselSection, and any ID without a case
	 * gives an UnknownPSI.
	 */
	public static PacketInterpreter parsePSIPayload(ByteSequence buffer, PacketInterpreter parent, long packetIndex) throws IOException, DecodeException {
		int tableID = buffer.getUnsignedByte(0);
		switch(tableID) {
		case 0x01:
			return new ConditionalAccessTable(parent,buffer);					
		case 0x00:
			return new MPEGPASection(parent,buffer);
		case 0x02:
			return new MPEGProgramMapTable(parent,buffer);
		case 0x40:
			return new NetworkInformationTable(parent,buffer);
		case 0x42:
			return new ServiceDescriptionTable(parent,buffer);					
		case 0x70:
			return new TimeDateTable(parent,buffer);					
		case 0x4E:
			return new EventInformationTable(parent,buffer);
		case 0xC6:
			return new SCTE27SubtitleMessage(parent,buffer,packetIndex);			
		case 0xE3:
		case 0xE4:			
			return new DC2DataCarouselSection(parent,buffer);
		case 0xE0:
			return new EISSSection(parent,buffer);
		case 0x88:
			return new Digicipher2PrivateStreamMessage(parent, buffer, packetIndex);
		case 0xFC:
			return new SpliceInfoSection(parent,buffer);
		// these tables are not implemented yet
		default:
			return new UnknownPSI(parent,buffer);
		}				
	}
	
	/**
	 * Fills the summary tab rather than the tree label. Table IDs come out in ascending TreeSet
	 * order, joined with ", " and prefixed with "label : "; if no ID has been seen yet, the text
	 * ends in "empty".
	 */
	public void calcLabel() {
		StringBuffer s = new StringBuffer();
		
		for (Integer tableID : tableIDs) {
			if (s.length() > 0)
				s.append(", ");
			s.append(UnknownPSI.interpretTableID(tableID));
		}
		if (s.length() < 1)
			s.append("empty");
		s.insert(0, label + " : ");
		readoutSummary.setText("PSI stream\n"+s);
	}



	/**
	 * Gives an interpreter a stream index from outside and passes every other call to the wrapped
	 * interpreter.
	 */
	public static class NumberWrapper implements Numbered{
		long index;
		public final PacketInterpreter wrapped;
		public NumberWrapper(PacketInterpreter wrapped, long index) {
			this.index = index;
			this.wrapped = wrapped;
		}
		public long getIndex() {
			return index;
		}
		public long getLength() {
			return this.wrapped.getLength();
		}
		public Component getReadout() {
			return this.wrapped.getReadout();
		}
		public void setParent(PacketInterpreter parent) {
			this.wrapped.setParent(parent);
		}
		public TreeNode getParent() {
			return this.wrapped.getParent();
		}
		public TreeNode getChildAt(int childIndex) {
			return this.wrapped.getChildAt(childIndex);
		}
		public int getChildCount() {
			return this.wrapped.getChildCount();
		}
		public int getIndex(TreeNode node) {
			return this.wrapped.getIndex(node);
		}
		public boolean getAllowsChildren() {
			return this.wrapped.getAllowsChildren();
		}
		public boolean isLeaf() {
			return this.wrapped.isLeaf();
		}
		public Enumeration<? extends TreeNode> children() {
			return this.wrapped.children();
		}
		public Icon treeIcon(DefaultTreeCellRenderer cellRenderer) {
			return this.wrapped.treeIcon(cellRenderer);
		}
		public String treeLabel() {
			return this.wrapped.treeLabel();
		}
	}


	/**
	 * Shows the raw DDBs of one module, each numbered in the order it was found.
	 */
	private class DownloadDataBlockSequence implements MPEGElementaryStream.StreamAction {
		public PacketInterpreter go(int moduleID) {
			ParentPacketInterpreter rval = new LabelNode<PacketInterpreter>("module id "+moduleID,PSIStream.this,new ArrayList<PacketInterpreter>());
			// Starts a new iteration of psiPackets, so this module's view scans from the first
			// section, separately from raw.
			Iterator<DownloadDataBlock> ddbs = new ETVDDBIterator(psiPackets.iterator());
			LazyListFromIterator<Numbered> hexDumps = new LazyListFromIterator<Numbered>(
					new NumberedGrepDDBModuleId(ddbs,moduleID));
			Thread t = new LazyPacketTreeBuilder<Numbered>(rval,hexDumps,rval.children,model,"hex dumps");
			t.start();
			return rval;
		}
		
		public String toString() {
			return MPEGElementaryStream.likelyString(false)+"DDB packets";
		}
	}

	/**
	 * Shows one module's payloads as hex dumps, one per run of blocks assembled by
	 * DDBModuleIteratorPI.
	 */
	private class DDBPayloadSequence implements MPEGElementaryStream.StreamAction {
		public PacketInterpreter go(int moduleID) {
			ParentPacketInterpreter rval = new LabelNode<PacketInterpreter>("module id "+moduleID,PSIStream.this,new ArrayList<PacketInterpreter>());
			Iterator<DownloadDataBlock> ddbs = new ETVDDBIterator(psiPackets.iterator());
			LazyListFromIterator<Numbered> hexDumps = new LazyListFromIterator<Numbered>(
					new DDBModuleIteratorPI(PSIStream.this,ddbs,moduleID));
			Thread t = new LazyPacketTreeBuilder<Numbered>(rval,hexDumps,rval.children,model,"hex dumps");
			t.start();
			return rval;
		}
		
		public String toString() {
			return MPEGElementaryStream.likelyString(false)+"hex dump";
		}
	}

	/**
	 * Same filtering as the hex dump action, but each assembled run is parsed as an EBIResource.
	 * Blocks that start out of sequence are shown unchanged.
	 */
	private class EBISequence implements MPEGElementaryStream.StreamAction {
		public PacketInterpreter go(int moduleID) {
			ParentPacketInterpreter rval = new LabelNode<PacketInterpreter>("module id "+moduleID,PSIStream.this,new ArrayList<PacketInterpreter>());
			@SuppressWarnings("unchecked")
			Iterator<DownloadDataBlock> ddbs = new GrepDDBModuleId(new ETVDDBIterator(psiPackets.iterator()),moduleID);
			LazyListFromIterator<Numbered> hexDumps = new LazyListFromIterator<Numbered>(
					new DDBModuleIterator<Numbered>(ddbs) {
						protected Numbered forAssembled(ByteSequence fbs, long index) {
							return new NumberWrapper(new EBIResource(PSIStream.this,fbs),index);
						}
						protected Numbered forOutOfSequence(DownloadDataBlock ddb, long index) {
							return new NumberWrapper(ddb,index);
						}						
					});
			Thread t = new LazyPacketTreeBuilder<Numbered>(rval,hexDumps,rval.children,model,"hex dumps");
			t.start();
			return rval;
		}
		
		public String toString() {
			return MPEGElementaryStream.likelyString(false)+"EBI sequence";
		}
	}

	/**
	 * Numbers the DDBs of one module ID, each cloned without a parent.
	 */
	public static class NumberedGrepDDBModuleId extends CachingIterator<Numbered> {
		/**
		 * Counts only the DDBs that pass the module filter, starting at 0.
		 */
		long index;
		private final Iterator<DownloadDataBlock> ddbs;
		public NumberedGrepDDBModuleId(Iterator<DownloadDataBlock> ddbs, int moduleID) {
			this.ddbs = new GrepDDBModuleId(ddbs,moduleID);
			this.index = 0L;			
		}
		protected Numbered manufactureForCache() {
			if (!ddbs.hasNext())
				return null;
			DownloadDataBlock x = ddbs.next();
			try {
				// The increment sits in finally, so it runs after the return value is built and
				// each block gets the index it had before.
				return new NumberWrapper(x.cloneWithParent(null),index);
			} finally {
				index++;
			}
		}					
	}
	
	/*
	 * Pass only the DDBs with the given module ID
	 */
	public static class GrepDDBModuleId extends CachingIterator<DownloadDataBlock> {
		private final Iterator<DownloadDataBlock> ddbs;
		private final int moduleID;
		public GrepDDBModuleId(Iterator<DownloadDataBlock> ddbs, int moduleID) {
			this.ddbs = ddbs;
			this.moduleID = moduleID;
		}
		/**
		 * Reads ahead, dropping blocks of other modules, and returns null once the source runs
		 * out.
		 */
		protected DownloadDataBlock manufactureForCache() {
			while (ddbs.hasNext()) {
				DownloadDataBlock x = ddbs.next();
				if (moduleID == x.dec.getModuleId())
					return x;
			}
			return null;
		}					
	}

	/**
	 * An iterator over DDBs previously filtered to the module ID of interest.
	 * Assembles the payloads of runs of blocks numbered 0, 1, 2, ...; a block
	 * that does not start such a run is handed out on its own.
	 */
	public abstract static class DDBModuleIterator<T> extends CachingIterator<T> {
		/**
		 * One number per item produced, whether assembled or out of sequence. A call that finds no
		 * more blocks does not increase it.
		 */
		long index = 0;
		/**
		 * The block that ended the last run. It is used before reading from ddbs again, so no
		 * block is lost.
		 */
		DownloadDataBlock pushback = null;
		protected final Iterator<DownloadDataBlock> ddbs;
		protected DDBModuleIterator(Iterator<DownloadDataBlock> ddbs) {
			this.ddbs = ddbs;
		}
		/**
		 * Example: block numbers 0,1,2,0,5. The first call assembles 0,1,2 and keeps the second 0
		 * as index 0. The second call assembles that 0 alone and keeps 5 as index 1. The third
		 * call returns 5 through forOutOfSequence as index 2, and the fourth returns null.
		 */
		protected T manufactureForCache() {
			DownloadDataBlock first =  pushback;
			pushback = null;
			if (first == null) {
				if (!ddbs.hasNext())
					return null;
				first = ddbs.next();
			}
			try {
				if (first.dec.getBlocknumber() != 0)
					return forOutOfSequence(first,index);

				FrankensteinByteSequence fbs = new FrankensteinByteSequence();				
				fbs.add(first.dec.getBlockData());
				// A run continues only while numbers go up by exactly one. A repeat or a gap ends
				// it.
				int expectedBlockNumber = 1;
				while (ddbs.hasNext()) {
					DownloadDataBlock x = ddbs.next();
					if (expectedBlockNumber != x.dec.getBlocknumber()) {
						pushback = x; // got it, but NOT in sequence: kept for the next call
						break;
					} else {
						expectedBlockNumber++;
						fbs.add(x.dec.getBlockData());
					}
				}
				return forAssembled(fbs,index);
			} finally {
				index++;
			}
		}					

		protected abstract T forAssembled(ByteSequence fbs, long index); 
		protected abstract T forOutOfSequence(DownloadDataBlock ddb, long index); 
	}

	public static class DDBModuleIteratorPI extends DDBModuleIterator<Numbered> {
		private TreeNode parent;
		protected String message;

		/**
		 * Applies the module filter itself, so callers may pass DDBs of every module.
		 */
		public DDBModuleIteratorPI(TreeNode parent, Iterator<DownloadDataBlock> ddbs, int moduleID) {
			super(new GrepDDBModuleId(ddbs,moduleID));			
			this.parent = parent;
			this.message = "module "+moduleID;
		}

		protected Numbered forAssembled(ByteSequence fbs, long index) {
			return new HexDump(message,parent,fbs,index);
		}
		protected Numbered forOutOfSequence(DownloadDataBlock ddb, long index) {
			return new NumberWrapper(ddb,index);
		}			

	}
	/**
	 * Uses the parser's per-section kickback to collect table IDs for the summary and to run error
	 * scans into the errors tab.
	 */
	public class PSIIteratorPlus extends PSIIterator {
		public PSIIteratorPlus(Iterator<LazyPseudoPUSIList.PUSIBlock> iter, PacketInterpreter parent) {
			super(iter, parent);
		}
		protected void specialKickback(int tableID, PacketInterpreter pkt) {
			super.specialKickback(tableID,pkt);
			// Recomputes the summary only when a table ID is seen for the first time.
			if (tableIDs.add(tableID))
				calcLabel();
			if (pkt instanceof PacketInterpreter.SelfDiagnosing) {
				try {
					((SelfDiagnosing) pkt).scanForErrors(sink);
				} catch (IOException e) {
					// A failed scan is printed and the section is still kept.
					e.printStackTrace();
				}
			}
		}
	}	
}
