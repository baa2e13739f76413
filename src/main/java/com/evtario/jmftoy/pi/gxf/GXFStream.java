/*
 * Top tree node for a whole GXF file. Packets come lazily from a GXFPacketIterator through a
 * LazyListFromIterator, and a LazyMultiTreeBuilder started in the constructor groups them by
 * packet type under "packets". Its per-packet callback records each type and media track number in
 * a summary document, and forwards media payloads to a second builder that groups them by track
 * under "media packets". A track table lets the user pick an action per track, and the resulting
 * node is added as an extra child, reading that track's bytes through a MediaTrackGrepBuffer.
 */
package com.evtario.jmftoy.pi.gxf;

import com.evtario.jmftoy.ByteSequence;
import com.evtario.jmftoy.HexTextPane;
import com.evtario.jmftoy.LazyListFromIterator;
import com.evtario.jmftoy.MPEGFileNode;
import com.evtario.jmftoy.PIDTable;
import com.evtario.jmftoy.PIDTable.AdjustListener;
import com.evtario.jmftoy.PIDTable.MenuBuilder;
import com.evtario.jmftoy.pi.CommonPacketInterpreter;
import com.evtario.jmftoy.pi.HexDump;
import com.evtario.jmftoy.pi.LabelNode;
import com.evtario.jmftoy.pi.LazyMultiTreeBuilder;
import com.evtario.jmftoy.pi.LazyMultiTreeBuilder.KeyCallback;
import com.evtario.jmftoy.pi.MPEGTransportStream;
import com.evtario.jmftoy.pi.MPEGTransportStream.PIDAction;
import com.evtario.jmftoy.pi.MPEGVideoStream;
import com.evtario.jmftoy.pi.PacketInterpreter;
import com.evtario.jmftoy.pi.PacketInterpreter.Numbered;
import com.evtario.jmftoy.pi.PacketTreeBuilder;
import com.evtario.jmftoy.pi.ParentPacketInterpreter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class GXFStream extends ParentPacketInterpreter implements MPEGFileNode, AdjustListener<Integer, PIDAction> {

	private static final String DESCRIPTION = "GXF stream";
	public LazyMultiTreeBuilder treeBuilder;
	private ByteSequence rawBuffer;
	private final DefaultTreeModel model;
	private List<Numbered> rawPackets;

	protected PlainDocument doc;
	/**
	 * Insertion points in doc for the packet-type list and the media-track list.
	 */
	Position packetTypeInsertPos, mediaTrackInsertPos;

	/**
	 * Sorted sets of values already written to the summary; seenTrackTypes also supplies the rows
	 * of the track table.
	 */
	Set<Integer> seenPacketTypes = new TreeSet<Integer>();
	Set<Integer> seenTrackTypes = new TreeSet<Integer>();

	public PIDTable<Integer, PIDAction> pidTable;
	protected LabelNode packetsNode;
	/**
	 * Nodes created by track actions, keyed by track number; the TreeMap keeps them in ascending
	 * track order at the head of the child list.
	 */
	protected Map<Integer, PacketInterpreter> perPid = new TreeMap<Integer, PacketInterpreter>();
	private LabelNode mediaNode;
	private PacketTreeBuilder<Numbered> mediaTreeBuilder;

	public GXFStream(TreeNode parent, ByteSequence buffer, DefaultTreeModel model) {

		super(parent);
		this.rawBuffer = buffer;
		this.model = model;
		this.rawPackets = new LazyListFromIterator<Numbered>(new GXFPacketIterator(buffer,parent));

		doc = new PlainDocument();
		// The summary starts as two headings. The offset taken right after each heading, before
		// its newline, is where later values are inserted, so they land at the end of that
		// heading's line.
		appendToDoc("GXF stream\npacket types : ");
		int packetTypeOffset = doc.getLength();
		appendToDoc("\nmedia tracks : ");
		int mediaTrackOffset = doc.getLength();
		appendToDoc("\n");
		// Positions follow later edits, unlike raw offsets, so text inserted on the packet-types
		// line does not misplace the media-track insertion point.
		try {
			packetTypeInsertPos = doc.createPosition(packetTypeOffset);
			mediaTrackInsertPos = doc.createPosition(mediaTrackOffset);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		List<Numbered> packetChildren = new ArrayList<Numbered>();
		packetsNode = new LabelNode<Numbered>("packets", this, packetChildren);
		// packetChildren is shared between the label node and the builder, which fills it as
		// packets arrive.
		this.treeBuilder = fabricateTreeBuilder(packetsNode, rawPackets, packetChildren, model);

		ArrayList<Numbered> mediaChildren = new ArrayList<Numbered>();
		mediaNode = new LabelNode("media packets", this, mediaChildren);
		// The media builder has to exist before treeBuilder.start(), because the main builder's
		// callback forwards media packets to it.
		mediaTreeBuilder = mediaTreeBuilder(mediaNode, mediaChildren);


		treeBuilder.start();

		// The initial children are only the two label nodes; refreshChildPackets later puts
		// per-track action nodes in front of them.
		children = Arrays.asList(mediaNode, packetsNode);

	}

	/**
	 * The grouping key is the packet type, or -1 for anything that is not a GXFPacket, such as an
	 * ExceptionNode region; -1 is labelled "garbage". The overridden callback keeps the superclass
	 * behaviour and then updates the summary and feeds media payloads to mediaTreeBuilder.
	 */
	public LazyMultiTreeBuilder<Numbered, Integer> fabricateTreeBuilder(ParentPacketInterpreter<?> wrapper, List<Numbered> rawPackets,
			List<?> children, DefaultTreeModel model) {
		KeyCallback<Numbered, Integer> keyCallback = new KeyCallback<Numbered, Integer>() {
			public Integer getKey(Numbered pkt) {
				if (pkt instanceof GXFPacket) {
					GXFPacket gxfPacket = (GXFPacket) pkt;
					return gxfPacket.dec.getPacketType();
				}
				return -1;
			}
			@Override
			public String labelFor(Integer key) {
				if (key<0) return "garbage";
				return GXFPacket.interpretPacketType(key);
			}
		};

		return new LazyMultiTreeBuilder<Numbered, Integer>(wrapper, rawPackets, children, model, "GXF tree builder", keyCallback) {
			@Override
			public void perPacketCallback(Numbered pkt) {
				super.perPacketCallback(pkt);
				if (pkt instanceof GXFPacket) {
					GXFPacket gxfPacket = (GXFPacket) pkt;
					augmentReadoutWithPacketMetadata(gxfPacket);
					if (gxfPacket.payloadPacket instanceof GXFMediaPacket) {
						GXFMediaPacket gmp = (GXFMediaPacket) gxfPacket.payloadPacket;
						mediaTreeBuilder.handleOnePacket(gmp);
					}
				}

			}
		};
	} 

	/**
	 * Groups media payloads by track number, with -1 labelled "garbage". It is given a null packet
	 * list, and in this file it is fed by handleOnePacket calls from the main builder's callback.
	 */
	public PacketTreeBuilder<Numbered> mediaTreeBuilder(ParentPacketInterpreter<?> wrapper, ArrayList<?> children) {
		KeyCallback<Numbered, Integer> mediaKeyCallback = new KeyCallback<Numbered, Integer>() {
			public Integer getKey(Numbered pkt) {
				if (pkt instanceof GXFMediaPacket) {
					GXFMediaPacket gmp = (GXFMediaPacket) pkt;
					return gmp.dec.getTrackNumber();
				}
				return -1;
			}	
			@Override
			public String labelFor(Integer key) {
				if (key<0) return "garbage";
				return "track "+key;
			}
		};
		return new LazyMultiTreeBuilder<Numbered, Integer>(wrapper, null, children, model, "media tree", mediaKeyCallback);
	}

	public long getLength() {
		return rawBuffer.getLength();
	}

	@Override
	public Component getReadout() {
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("summary", scrolledDocument(doc));
		tabs.addTab("buffer", new JScrollPane(new HexTextPane(rawBuffer)));
		// The tracks tab shows the lazily created table of track numbers seen so far.
		tabs.addTab("tracks", new JScrollPane(getPidTable()));
		return tabs;
	}

	/**
	 * Created on first use, either from the readout or from the first media packet seen. Every
	 * track offers the same three actions, and the default action is NullAction. This stream is
	 * passed as the table's listener, so a choice arrives back through pidChanged.
	 */
	public PIDTable<Integer, MPEGTransportStream.PIDAction> getPidTable() {
		if (pidTable == null) {
			MenuBuilder<Integer, MPEGTransportStream.PIDAction> mb = new MenuBuilder<Integer, MPEGTransportStream.PIDAction>(){

				public MPEGTransportStream.PIDAction getDefaultAction() {return new NullAction();}
				public MPEGTransportStream.PIDAction[] menuOptions(Integer trackCode) {
					return new MPEGTransportStream.PIDAction[] {
							new NullAction(),
							new MPEGVideoAction(),
							new HexDumpAction(),
					};
				}
			};
			pidTable = new PIDTable<Integer, MPEGTransportStream.PIDAction>(
					seenTrackTypes, mb, this
					);
		}
		return pidTable;
	}
	@Override
	public String treeLabel() {
		return DESCRIPTION;
	}

	@Override
	public void deactivate() {
		// Stops the packet-type builder, whose callback is what feeds the media builder.
		treeBuilder.deactivate();
	}

	/**
	 * A null node from the action, as NullAction returns, removes the track's node; any other node
	 * replaces the previous one. A displaced node that is an MPEGFileNode is deactivated before
	 * the child list is rebuilt. For example, choosing "hex dump" for track 2 and then "default"
	 * adds a "track 2" dump node and then removes it.
	 */
	public void pidChanged(Integer pid, MPEGTransportStream.PIDAction newAction) {
		PacketInterpreter pi = newAction.go(pid, "track "+pid);
		PacketInterpreter old;
		if (pi==null) {old=perPid.remove(pid);} else {old=perPid.put(pid, pi);}
		if (null!=old && old instanceof MPEGFileNode) {
			MPEGFileNode node = (MPEGFileNode) old;
			node.deactivate();
		}
		refreshChildPackets();
	}

	/**
	 * Children are ordered as action nodes by ascending track, then media, then packets. Both the
	 * old and new lists are handed to issueNodeChanges together with the tree model.
	 */
	protected void refreshChildPackets() {
		List newChildren = new ArrayList();
		newChildren.addAll(perPid.values());
		newChildren.add(mediaNode);
		newChildren.add(packetsNode);
		List oldChildren = children;
		children = newChildren;
		issueNodeChanges(this, model, oldChildren, children);
	}

	/**
	 * Runs for each GXF packet the builder handles. The track table is refreshed for every media
	 * packet, even when its track was already seen.
	 */
	private void augmentReadoutWithPacketMetadata(GXFPacket pkt) {
		int packetType = pkt.dec.getPacketType();
		appendToSetDocument(packetType, seenPacketTypes, packetTypeInsertPos);
		if (pkt.payloadPacket instanceof GXFMediaPacket) {
			GXFMediaPacket media = (GXFMediaPacket) pkt.payloadPacket;
			int trackNumber = media.dec.getTrackNumber();
			appendToSetDocument(trackNumber, seenTrackTypes, mediaTrackInsertPos);
			getPidTable().refresh(seenTrackTypes);
		}
	}

	/**
	 * Only a value not yet in the set is written. The set changes at once on the calling thread,
	 * while the document insert is posted to the Swing event thread. first is read before add, so
	 * the first value of a set is written bare and later ones get a leading ", ".
	 */
	public <T> void appendToSetDocument(final T value, Set<T> seen, final Position appendPosition) {
		final boolean first = seen.isEmpty();
		if (seen.add(value)) {
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					try {
						doc.insertString(appendPosition.getOffset(), (first?"":", ")+value, null);
					} catch (BadLocationException e) {e.printStackTrace();}
				}
			});
		}
	}

	/**
	 * Appends at the current end of the document; used while building the headings, before any
	 * positions exist.
	 */
	protected void appendToDoc(String s) {
		try {
			doc.insertString(doc.getLength(), s, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pair of media type and track number with matching equals and hashCode. The hash puts the
	 * media type above the low 8 bits, so type 3 with track 5 hashes to 773.
	 */
	public static class TrackType {
		public final int mediaType, trackNumber;

		public TrackType(int mediaType, int trackNumber) {
			this.mediaType = mediaType;
			this.trackNumber = trackNumber;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TrackType) {
				TrackType other = (TrackType) obj;
				return this.mediaType == other.mediaType
						&& this.trackNumber == other.trackNumber;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return mediaType*256 + trackNumber;
		}

		@Override
		public String toString() {
			return "track "+trackNumber+" type "+mediaType;
		}


	}

	public static class NullAction implements PIDAction {

		/**
		 * Returns no node, which pidChanged treats as removing the track's node.
		 */
		public CommonPacketInterpreter go(int trackNumber, String label) {
			return null;
		}

		@Override
		public String toString() {
			return "default";
		}

	}

	/**
	 * Each go call builds a fresh MediaTrackGrepBuffer over rawPackets, so the new node reads the
	 * packet list from its start, keeping only the chosen track.
	 */
	public class MPEGVideoAction implements PIDAction {

		public CommonPacketInterpreter go(int trackNumber, String label) {
			return new MPEGVideoStream(GXFStream.this, new MediaTrackGrepBuffer(rawPackets, trackNumber), model);
		}

		@Override
		public String toString() {
			return "MPEG video";
		}

	}

	public class HexDumpAction implements PIDAction {

		@Override
		public CommonPacketInterpreter go(int trackNumber, String label) {
			// The label is passed as both name arguments, and the dump starts at offset 0 of the
			// track's bytes.
			return new HexDump(label, label, GXFStream.this, new MediaTrackGrepBuffer(rawPackets, trackNumber), 0L);
		}

		@Override
		public String toString() {
			return "hex dump";
		}

	}

}
